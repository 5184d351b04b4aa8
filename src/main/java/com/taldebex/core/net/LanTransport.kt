package com.taldebex.core.net

import java.io.IOException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

object LanTransport : Transport {
    override fun listen(port: Int): Listener = TcpListener(openServer(port))

    override fun connect(
        to: Address,
        timeoutMs: Int,
    ): Link {
        val socket = Socket()
        try {
            // On any failure the socket is closed before rethrowing, so a failed connect leaves no
            // open socket.
            socket.connect(InetSocketAddress(to.host, to.port), timeoutMs)
            return TcpLink(socket)
        } catch (error: Exception) {
            runCatching { socket.close() }
            throw error
        }
    }

    override fun datagrams(): Datagrams =
        UdpDatagrams(
            DatagramSocket(0).apply {
                // Setting the traffic class is best-effort; if it is rejected, the socket is still
                // returned.
                runCatching { trafficClass = 0xB8 }
            },
        )

    /**
     * An empty host uses lanAddress(); a host that fails to resolve or isn't IPv4 yields an empty
     * key.
     */
    override fun key(
        host: String,
        port: Int,
    ): String =
        runCatching {
            (if (host.isEmpty()) lanAddress() else InetAddress.getByName(host) as? Inet4Address)
                ?.let { subnet -> roomKey(subnet, port) }
        }.getOrNull().orEmpty()

    /**
     * Opens a listening [ServerSocket] on [port] or one of its next seven neighbours; when [port] is `0`
     * or all of them are taken, the OS picks a free port.
     */
    private fun openServer(port: Int): ServerSocket {
        if (port != 0) {
            // Port 7000 tries 7000 through 7007 before falling back to an OS-chosen port.
            for (requested in port until port + TCP_PORTS) {
                val server = ServerSocket()
                try {
                    return server.apply {
                        // Must be set before bind to take effect.
                        reuseAddress = true
                        bind(InetSocketAddress(requested))
                    }
                } catch (error: IOException) {
                    // Port taken: free this socket and try the next one.
                    server.close()
                }
            }
        }
        return ServerSocket(0)
    }
}
