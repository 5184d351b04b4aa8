package com.taldebex.core.net

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

// One TCP socket carrying the framed handshake and, after it, the lockstep game stream.
internal class TcpLink(private val socket: Socket) : Link {
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

    init {
        // Lockstep sends tiny packets; without TCP_NODELAY Nagle would hold them back.
        socket.tcpNoDelay = true
    }

    // The lock keeps frames from interleaving when more than one thread writes to the link.
    override fun send(vararg messages: Pair<Byte, ByteArray>) {
        synchronized(output) {
            for ((type, payload) in messages) output.message(type, payload)
        }
    }

    override fun receive(): Pair<Byte, ByteArray> = input.message()

    /**
     * A read that blocks longer than this throws SocketTimeoutException; 0 waits forever, as for
     * any Java socket.
     */
    override var timeoutMs: Int
        get() = socket.soTimeout
        set(value) {
            socket.soTimeout = value
        }

    override val remoteHost: String get() = socket.inetAddress.hostAddress
    override val localHost: String get() = socket.localAddress.hostAddress
    override val isClosed: Boolean get() = socket.isClosed

    /**
     * Closing never throws, and `.let {}` discards the Result so the override returns Unit.
     */
    override fun close() = runCatching { socket.close() }.let {}
}
