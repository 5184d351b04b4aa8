/*
 * Holds the network constants and framed message I/O. A frame is a type byte, a big-endian Int32
 * length, and then the payload, which encode and decode can fill with UTF-8 JSON. Writing locks
 * the stream, so two message calls on one stream never interleave. Reading rejects lengths outside
 * 0 to 16 MiB before it allocates.
 */
package com.taldebex.core.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val TCP_PORT = 7845

/** Protocol revision. */
const val PROTOCOL = 12

const val TCP_PORTS = 8

const val PROBE = "?"

const val BEACON_PORT = 7846

/**
 * Unknown JSON keys are ignored, so payloads carrying extra fields still decode.
 */
val json = Json { ignoreUnknownKeys = true }

/** Frames are `type:byte, length:int32be, payload[length]`. */
fun DataOutputStream.message(type: Byte, payload: ByteArray = ByteArray(0)) = synchronized(this) {
    writeByte(type.toInt())
    writeInt(payload.size)
    write(payload)
    flush()
}

/** Reads one frame, or throws [java.io.EOFException] when the peer is gone. */
fun DataInputStream.message(): Pair<Byte, ByteArray> {
    val type = readByte()
    val size = readInt()
    if (size !in 0..16 * 1024 * 1024) throw IOException("Bad message size $size")
    return type to ByteArray(size).also { readFully(it) }
}

inline fun <reified T> encode(value: T): ByteArray = json.encodeToString(value).toByteArray()
inline fun <reified T> decode(bytes: ByteArray): T = json.decodeFromString<T>(String(bytes))
