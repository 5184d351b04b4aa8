/*
 * Contract for a two-way connection that exchanges messages, each a type byte paired with a byte
 * payload, with close, read timeout and host details.
 */
package com.taldebex.core.net

import java.io.IOException
import java.net.SocketException

interface Link {
    fun send(vararg messages: Pair<Byte, ByteArray>)

    /**
     * Sends one message as a single pair; payload defaults to empty.
     */
    fun send(
        type: Byte,
        payload: ByteArray = ByteArray(0),
    ) = send(type to payload)

    @Throws(IOException::class)
    fun receive(): Pair<Byte, ByteArray>

    fun close()

    val isClosed: Boolean

    @get:Throws(SocketException::class)
    @set:Throws(SocketException::class)
    var timeoutMs: Int

    val remoteHost: String

    val localHost: String
}
