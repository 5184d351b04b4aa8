package com.taldebex.core.net

import java.nio.ByteBuffer

/**
 * Relayed input frames. Wire layout: epoch and start as `Int32`, the seat bitfield as a byte,
 * the frame count as `UInt16`, the sum's frame as `Int32` (-1 means absent), the sum as `Int64`,
 * then per frame one `UInt16` mask per present seat, in ascending seat order.
 */
class RelayedInputs(
    val epoch: Int,
    val start: Int,
    val seats: Int,
    /** Keymasks, indexed `[seatSlot][frame]`. */
    val masks: Array<IntArray>,
    val sumFrame: Int = -1,
    val sum: Long = 0,
) {
    /**
     * The frame count comes from the first seat slot, so every slot must hold the same number of
     * frames. With no seats the count is 0.
     */
    val count get() = masks.firstOrNull()?.size ?: 0

    fun encode(): ByteArray {
        // Seat slots present in the bitfield, ascending — the slot order on the wire.
        val order = (0..3).filter { (seats and (1 shl it)) != 0 }
        val n = count
        // The header is 23 bytes: 4+4+1+2+4+8. For 2 seats and 10 frames that is 2*10*2+23 = 63
        // bytes.
        val buffer = ByteBuffer.allocate(order.size * n * 2 + 23)
        buffer.putInt(epoch).putInt(start).put(seats.toByte()).putShort(n.toShort()).putInt(sumFrame).putLong(sum)
        for (frame in 0 until n) for (slot in order.indices) buffer.putShort(masks[slot][frame].toShort())
        return buffer.array()
    }

    companion object {
        /** The inverse of [encode]. Throws [java.nio.BufferUnderflowException] on a short buffer. */
        fun decode(data: ByteArray): RelayedInputs {
            val buffer = ByteBuffer.wrap(data)
            val epoch = buffer.getInt()
            val start = buffer.getInt()
            // Masked back to unsigned, so seat bit 7 does not turn negative.
            val seats = buffer.get().toInt() and 0xFF
            val n = buffer.short.toInt() and 0xFFFF
            val sumFrame = buffer.getInt()
            val sum = buffer.getLong()
            // Only bits 0 to 3 select slots. Higher bits are carried through but give no masks.
            val order = (0..3).filter { (seats and (1 shl it)) != 0 }
            val masks = Array(order.size) { IntArray(n) }
            // Masks are read as unsigned 16-bit, 0 to 65535, mirroring the truncating putShort in
            // encode.
            for (frame in 0 until n) for (slot in order.indices) masks[slot][frame] = buffer.short.toInt() and 0xFFFF
            return RelayedInputs(epoch, start, seats, masks, sumFrame, sum)
        }
    }
}
