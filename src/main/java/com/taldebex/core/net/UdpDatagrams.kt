package com.taldebex.core.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

// Datagrams over one UDP socket. The receive packet is reused, so polling allocates nothing.
internal class UdpDatagrams(private val socket: DatagramSocket) : Datagrams {
    // `data` is replaced before each receive, so the instance is only a place to put one.
    private val packet = DatagramPacket(ByteArray(0), 0)

    override val port: Int get() = socket.localPort

    override fun send(bytes: ByteArray, to: Address) {
        socket.send(
            DatagramPacket(bytes, bytes.size, InetSocketAddress(to.host, to.port)),
        )
    }

    override fun receive(buf: ByteArray, timeoutMs: Int): Int {
        // soTimeout is set only when it changes; 0 waits forever.
        if (socket.soTimeout != timeoutMs) socket.soTimeout = timeoutMs
        // A receive shrinks the packet length to the datagram's size, so the full buffer is
        // offered again each time.
        packet.setData(buf, 0, buf.size)
        return try {
            socket.receive(packet)
            // A datagram longer than buf is cut to its size; -1 means none arrived in time.
            packet.length
        } catch (e: SocketTimeoutException) {
            -1
        }
    }

    override fun close() = socket.close()
}
