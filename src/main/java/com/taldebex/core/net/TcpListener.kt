/*
 * Wraps a ServerSocket so each accepted connection comes back as a TcpLink, with Nagle already
 * disabled.
 */
package com.taldebex.core.net

import java.net.ServerSocket

// The host's listening socket.
internal class TcpListener(private val server: ServerSocket) : Listener {
    override val port: Int get() = server.localPort

    override fun accept(): Link = TcpLink(server.accept())

    override fun close() {
        runCatching { server.close() }
    }
}
