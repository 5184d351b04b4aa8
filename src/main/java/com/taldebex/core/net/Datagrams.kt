/*
 * Callers send byte arrays to an Address and read into a buffer.
 */
package com.taldebex.core.net

import java.io.IOException

/** A minimal datagram socket abstraction. */
interface Datagrams {
    val port: Int
    fun close()
    @Throws(IOException::class)
    fun send(bytes: ByteArray, to: Address)
    /**
     * Unlike send, receive also declares InterruptedException.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun receive(buf: ByteArray, timeoutMs: Int): Int
}
