/*
 * Receives UDP beacon datagrams on a daemon thread started at construction, decodes each as JSON,
 * and reports those matching PROTOCOL with their sender. Closing the socket ends the loop through
 * SocketException.
 */
package com.taldebex.core.net

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException

/** Listens for match beacons on the discovery port and reports each (beacon, sender-address).
 *  Uses SO_REUSEADDR+broadcast. */
class BeaconListener(port: Int = BEACON_PORT, private val onHost: (Beacon, InetAddress) -> Unit) : Closeable {
    /**
     * Binding after creating the socket unbound lets reuseAddress take effect before the bind.
     */
    private val socket = DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(port)) }
    private val thread = Thread({
        val buf = ByteArray(2048); val pkt = DatagramPacket(buf, buf.size)
        while (!socket.isClosed) try {
            socket.receive(pkt)
            // Undecodable datagrams are skipped; only pkt.length bytes are read.
            val b = runCatching { json.decodeFromString<Beacon>(String(buf, 0, pkt.length, Charsets.UTF_8)) }.getOrNull() ?: continue
            if (b.protocol == PROTOCOL) onHost(b, pkt.address)
        } catch (_: SocketException) { break } catch (_: IOException) { }
    }, "net-listen").apply { isDaemon = true }.also { it.start() }
    override fun close() { socket.close() }
}
