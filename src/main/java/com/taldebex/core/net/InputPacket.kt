package com.taldebex.core.net

import java.nio.ByteBuffer

/**
 * The input packet (v6): a consecutive run of inputs from [session]'s `[from]` side.
 *
 *  • `start` is the sim tick of the first frame and `masks` the inputs of `start, start+1, …` in order.
 *  • `ack` is the acknowledged tick of the partner's stream.
 *  • `sumFrame` + `sum` pair a rolling checksum with the frame it was taken at; `sumFrame` is `-1`
 *    (with `sum = 0`) when the caller has nothing to report.
 *  • `advantage` is the sender's frame advantage, clamped to ±127 on the wire; `epoch` is the sender's round.
 *  • `delay` is the sender's input delay (default 1).
 *  • `from` is the sender's slot on the multiplayer wire.
 *
 * Decoding never throws: a missing header, a wrong version or any truncation yields `null`.
 */
data class InputPacket(
    val session: Int,
    val ack: Int,
    val start: Int,
    val masks: IntArray,
    val sumFrame: Int = -1,
    val sum: Long = 0L,
    val advantage: Int = 0,
    val epoch: Int = 0,
    val delay: Int = 1,
    val from: Int = 0,
) {
    companion object {
        private const val VERSION: Byte = 6
        private const val MAGIC = 0x39304B41

        /** Largest `masks` run a packet is meant to carry. */
        const val MAX_MASKS = 120

        /**
         * Parses [data]. Returns `null` for anything that isn't a well‑formed v6 packet:
         * wrong magic/version, or any truncation.
         */
        fun decode(data: ByteArray, length: Int = data.size): InputPacket? {
            return try {
                // Bytes past length are never read; too few bytes, or a length beyond data.size,
                // throws and the catch turns it into null.
                val buffer = ByteBuffer.wrap(data, 0, length)
                // Magic is checked first, so the version byte is read only from packets that carry it.
                if (buffer.getInt() != MAGIC || buffer.get() != VERSION) return null
                val session = buffer.getInt()
                val from = buffer.get().toInt() and 0xFF
                val epoch = buffer.get().toInt() and 0xFF
                val ack = buffer.getInt()
                val start = buffer.getInt()
                val sumFrame = buffer.getInt()
                val advantage = buffer.get().toInt()
                val delay = buffer.get().toInt()
                // The count is read unsigned, so up to 255 masks decode, each coming back in 0..65535.
                val count = buffer.get().toInt() and 0xFF
                val masks = IntArray(count) { buffer.short.toInt() and 0xFFFF }
                InputPacket(session, ack, start, masks, sumFrame, buffer.long, advantage, epoch, delay, from)
            } catch (error: RuntimeException) {
                null
            }
        }
    }

    /** Serialises to the wire format (header + `masks.size` 16‑bit masks + 8-byte checksum sample). */
    fun encode(): ByteArray {
        // The header is 26 bytes, so three masks give 26 + 6 + 8 = 40 bytes.
        val buffer = ByteBuffer.allocate(22 + 4 + masks.size * 2 + 8)
        // from and epoch travel as single bytes, so only their low 8 bits round-trip: an epoch of
        // 300 decodes as 44.
        buffer.putInt(MAGIC).put(VERSION).putInt(session).put(from.toByte()).put(epoch.toByte())
            .putInt(ack).putInt(start).putInt(sumFrame)
        // Clamped to fit a signed byte; decode reads it back signed.
        buffer.put(advantage.coerceIn(-127, 127).toByte())
        buffer.put(delay.toByte())
        buffer.put(masks.size.toByte())
        for (mask in masks) buffer.putShort(mask.toShort())
        buffer.putLong(sum)
        return buffer.array().copyOf(buffer.position())
    }

    // Array fields defeat the generated equality, so compare them structurally.
    override fun equals(other: Any?): Boolean =
        other is InputPacket && session == other.session && ack == other.ack && start == other.start &&
            masks.contentEquals(other.masks) && sumFrame == other.sumFrame && sum == other.sum &&
            advantage == other.advantage && epoch == other.epoch && delay == other.delay &&
            from == other.from

    /**
     * Hashes only start and masks; packets equal under equals always share both, so the contract
     * holds.
     */
    override fun hashCode(): Int = 31 * start + masks.contentHashCode()
}
