package com.taldebex.core.net

import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.LinkedHashSet
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.serialization.encodeToString

const val MAX_MEMBERS = 8

// Deflates at the fastest level; the output starts with the uncompressed length as a 4-byte int.
fun pack(data: ByteArray): ByteArray {
    val d = Deflater(Deflater.BEST_SPEED)
    d.setInput(data)
    d.finish()
    val out = java.io.ByteArrayOutputStream(data.size / 4 + 64)
    java.io.DataOutputStream(out).writeInt(data.size)
    val buf = ByteArray(65536)
    while (!d.finished()) out.write(buf, 0, d.deflate(buf))
    d.end()
    return out.toByteArray()
}

fun unpack(data: ByteArray): ByteArray {
    // Input shorter than the length header yields an empty array, not an error.
    if (data.size < 4) return ByteArray(0)
    val size = java.io.DataInputStream(java.io.ByteArrayInputStream(data)).readInt()
    // Checked before allocating, so a corrupt or negative header cannot request more than 64 MiB.
    if (size !in 0..64 * 1024 * 1024) throw IOException("Bad state size $size")
    val i = Inflater()
    i.setInput(data, 4, data.size - 4)
    val out = ByteArray(size)
    var n = 0
    // Ended in finally, so input that isn't zlib frees the inflater's memory at once too.
    try {
        while (n < size && !i.finished()) {
            val r = i.inflate(out, n, size - n)
            n += r
            // A stalled inflater on truncated or dictionary-needing input returns 0 forever, so stop
            // here and let the length check reject it.
            if (r == 0 && (i.needsInput() || i.needsDictionary())) break
        }
    } finally {
        i.end()
    }
    if (n != size) throw IOException("Bad game state")
    return out
}

/**
 * Connect + handshake without joining, so the joiner can see the beacon before committing.
 * Throws [Refused] or [Redirected].
 */
fun probe(host: InetAddress, port: Int = TCP_PORT, timeoutMs: Int = 5_000): Beacon =
    probe(LanTransport, Address(host.hostAddress, port), timeoutMs)

/** Connect + negotiate without joining, so a joiner can see the game's beacon before committing to it. */
fun probe(transport: Transport, at: Address, timeoutMs: Int = 5_000): Beacon {
    val link = transport.connect(at, timeoutMs)
    try {
        link.timeoutMs = timeoutMs
        link.send(Msg.HELLO, json.encodeToString(Hello(PROTOCOL, "", PROBE, 0L, 0L, 0)).toByteArray())
        val (t, payload) = link.receive()
        if (t != Msg.WELCOME) throw IOException("Unexpected answer from the host")
        val w = json.decodeFromString<Welcome>(payload.toString(Charsets.UTF_8))
        // Any reason other than "?" means the host declined; owner details turn that into a
        // redirect.
        if (w.reason != PROBE) {
            if (w.ownerHost.isNotEmpty() && w.ownerPort > 0) {
                throw Redirected(w.reason, Address(w.ownerHost, w.ownerPort))
            }
            throw Refused(w.reason)
        }
        return Beacon(
            PROTOCOL, w.name, w.set, w.title, w.rom, at.port, w.players,
            w.maxPlayers, w.key, w.watchers, w.session, w.owner, w.live,
        )
    } finally {
        // Runs on every path, including the Redirected and Refused throws.
        link.close()
    }
}

/**
 * Broadcast addresses to probe: every up non-loopback interface's broadcast, plus
 * the limited broadcast.
 */
fun broadcastAddresses(): List<InetAddress> {
    // Deduplicates addresses shared by interfaces while keeping discovery order.
    val out = LinkedHashSet<InetAddress>()
    // Enumeration failures are swallowed so discovery still falls back to the limited broadcast.
    runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .forEach { ni ->
                ni.interfaceAddresses.mapNotNullTo(out) { it.broadcast }
            }
    }
    out.add(InetAddress.getByName("255.255.255.255"))
    return out.toList()
}
