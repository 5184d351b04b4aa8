package com.taldebex.core.net

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Room-key codec. Ladder: 192.168.x.x (16b) → 172.16.0.0/12 (20b) → 10.x (24b) →
 * full address (32b). The kind tag sits in the low bits so a key speaks for itself.
 * A port offset (0–7) rides along.
 */
private val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

/**
 * chars × 5 must cover bits plus the 5 tag bits.
 */
private data class Kind(val prefix: Long, val bits: Int, val chars: Int)

private val KINDS = listOf(
    Kind(0xC0A8_0000L, 16, 5), // 192.168.*.*
    Kind(0xAC10_0000L, 20, 5), // 172.16.*.* – 172.31.*.*
    Kind(0x0A00_0000L, 24, 6), // 10.*.*.*
    Kind(0L, 32, 8),           // anything
)

/** A LAN room key for [address]:[port], or null when [port] is outside the room port range. */
fun roomKey(address: Inet4Address, port: Int): String? {
    val portOffset = port - TCP_PORT
    if (portOffset !in 0..7) return null
    /**
     * Folds the bytes big-endian into an unsigned value; the 0xff mask stops bytes above 127 from
     * sign-extending.
     */
    val ip = address.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
    val kind = KINDS.indexOfFirst {
        // The last row always matches, so kind is never -1. Earlier rows give shorter keys.
        it.bits == 32 || (ip ushr it.bits) == (it.prefix ushr it.bits)
    }
    val k = KINDS[kind]
    var n = ((ip and ((1L shl k.bits) - 1)) shl 5) or (portOffset.toLong() shl 2) or kind.toLong()
    val sb = StringBuilder()
    repeat(k.chars) {
        sb.append(ALPHABET[(n and 31).toInt()])
        n = n ushr 5
    }
    return sb.toString().chunked(3).joinToString("-")
}

/** Parse a room key or a plain IPv4 into a dial target. Null when garbled. */
fun parseRoomKey(text: String): Pair<InetAddress, Int>? {
    val t = text.trim()
    if (t.count { it == '.' } == 3 && t.all { it.isDigit() || it == '.' }) {
        return runCatching { InetAddress.getByName(t) to TCP_PORT }.getOrNull()
    }
    val s = t.uppercase().filter { it.isLetterOrDigit() }
    if (s.isEmpty() || s.any { it !in ALPHABET }) return null
    var n = 0L
    // The first character holds the lowest bits. Overflow from an overlong input only reaches high
    // bits, and the length check below rejects that input anyway.
    for (ch in s.reversed()) n = (n shl 5) or ALPHABET.indexOf(ch).toLong()
    val kind = (n and 3).toInt()
    val k = KINDS[kind]
    if (s.length != k.chars) return null
    val port = TCP_PORT + ((n ushr 2) and 7).toInt()
    val v = n ushr 5
    // Spare high bits must be zero, so each address has exactly one spelling.
    if ((v ushr k.bits) != 0L) return null
    val ip = if (k.bits == 32) v else k.prefix or v
    val bytes = ByteArray(4) { i -> ((ip ushr (24 - i * 8)) and 0xff).toByte() }
    return InetAddress.getByAddress(bytes) to port
}

/**
 * The address a key should carry on this device: a site-local IPv4 address on an up,
 * non-loopback, non-virtual interface, picked by the order of [PREFERRED]; mobile-data
 * interfaces never. Null when none is found or the lookup fails.
 */
fun lanAddress(): Inet4Address? = runCatching {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback && !it.isVirtual }
        .filter { iface -> MOBILE.none { iface.name.startsWith(it) } }
        .flatMap { iface ->
            Collections.list(iface.inetAddresses)
                .filterIsInstance<Inet4Address>()
                .map { iface.name to it }
        }
        .filter { it.second.isSiteLocalAddress }
        .minByOrNull { (name, _) ->
            PREFERRED.indexOfFirst { name.startsWith(it) }.let { if (it < 0) PREFERRED.size else it }
        }
        ?.second
}.getOrNull()

private val PREFERRED = listOf("ap", "swlan", "softap", "wlan", "eth", "rndis", "usb")
private val MOBILE = listOf("rmnet", "ccmni", "radio", "v4-", "tun", "dummy", "clat", "ims")
