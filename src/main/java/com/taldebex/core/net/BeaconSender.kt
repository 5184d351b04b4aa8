/*
 * Broadcasts the beacon as JSON over UDP to each broadcast address about once a second, from a
 * daemon thread started on construction.
 */
package com.taldebex.core.net

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket

/** Broadcasts the current [Beacon] once a second over UDP to every broadcast address. */
class BeaconSender(private val port: Int = BEACON_PORT, private val beacon: () -> Beacon) : Closeable {
    constructor(beacon: Beacon, port: Int = BEACON_PORT) : this(port, { beacon })

    @Volatile private var running = true
    private val socket = DatagramSocket().apply { broadcast = true }
    private val thread = Thread({
        while (running) {
            // The supplier is read each round, so updates go out on the next send.
            val bytes = json.encodeToString(Beacon.serializer(), beacon()).toByteArray()
            for (addr in broadcastAddresses()) {
                // Failed sends are ignored, so the remaining addresses still get the beacon.
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, addr, port)) }
            }
            try { Thread.sleep(1_000) } catch (_: InterruptedException) { break }
        }
    }, "net-beacon").apply { isDaemon = true; start() }

    /**
     * Interrupting wakes the sleep, so the thread exits promptly.
     */
    override fun close() { running = false; thread.interrupt(); socket.close() }
}
