// Stand-in for the emulator core that LibretroDroid (a fork, with netplay) runs through JNI: the
// FBNeo libretro core is not rebuilt here. This is a plain machine that runs frames
// deterministically: every seat has a mark that its pad moves and colours, and port 0's inputs are
// logged in RAM. It renders nothing real.
package com.swordfish.libretrodroid

import java.nio.ByteBuffer
import java.util.zip.CRC32

/** The stand-in machine. All of it is guarded by its own lock: frames, states and RAM reads. */
internal class StandInCore(seed: Long) {

    companion object {
        /** System RAM, covering the largest offset the game data reads (SF3's detection window, to 0x69500). */
        const val RAM_SIZE = 0x80000
        /** Per seat: x (2 bytes), y (2 bytes), pad bits (2 bytes), frames held (2 bytes). */
        const val SEATS = 0x40
        const val SEAT_SIZE = 0x10
        /** Port 0's pad bits of the last 256 frames, two bytes each, by frame number mod 256. */
        const val INPUT_LOG = 0x200
        /** Frames run since the last reset, 4 bytes. */
        const val FRAMES = 0x00
        const val SEED = 0x04
        const val WIDTH = 320
        const val HEIGHT = 224
        const val MAX_SEATS = 4

        // libretro joypad ids
        const val UP = 4; const val DOWN = 5; const val LEFT = 6; const val RIGHT = 7

        fun seedOf(bytes: ByteArray?): Long = CRC32().apply { if (bytes != null) update(bytes) }.value
    }

    private val initial: ByteArray
    private var ram = ByteArray(RAM_SIZE)

    init {
        putInt(SEED, seed.toInt())
        for (p in 0 until MAX_SEATS) {
            putShort(SEATS + p * SEAT_SIZE, 64 + p * 64)
            putShort(SEATS + p * SEAT_SIZE + 2, 160)
        }
        initial = ram.copyOf()
    }

    /** Size of a state: the RAM. */
    val stateSize get() = RAM_SIZE

    @Synchronized fun reset() { ram = initial.copyOf() }

    @Synchronized fun serialize(): ByteArray = ram.copyOf()

    @Synchronized fun unserialize(state: ByteArray): Boolean {
        if (state.size != RAM_SIZE) return false
        ram = state.copyOf()
        return true
    }

    @Synchronized fun read(offset: Int, length: Int): ByteArray {
        val from = offset.coerceIn(0, RAM_SIZE)
        return ram.copyOfRange(from, (offset + length).coerceIn(from, RAM_SIZE))
    }

    /** One frame with each seat's pad bits. */
    @Synchronized fun step(masks: IntArray) {
        val frames = getInt(FRAMES)
        for (p in 0 until MAX_SEATS) {
            val m = masks.getOrElse(p) { 0 }
            val at = SEATS + p * SEAT_SIZE
            fun on(id: Int) = m and (1 shl id) != 0
            val dx = (if (on(RIGHT)) 2 else 0) - (if (on(LEFT)) 2 else 0)
            val dy = (if (on(DOWN)) 2 else 0) - (if (on(UP)) 2 else 0)
            putShort(at, (getShort(at) + dx).coerceIn(0, WIDTH - 16))
            putShort(at + 2, (getShort(at + 2) + dy).coerceIn(16, HEIGHT - 16))
            putShort(at + 4, m and 0xFFFF)
            putShort(at + 6, if (m != 0) getShort(at + 6) + 1 else 0)
        }
        putShort(INPUT_LOG + (frames and 0xFF) * 2, masks.getOrElse(0) { 0 } and 0xFFFF)
        putInt(FRAMES, frames + 1)
    }

    /** The picture of the machine: a dark field, a mark per seat, lit squares for its buttons. */
    @Synchronized fun picture(): IntArray {
        val px = IntArray(WIDTH * HEIGHT) { 0xFF10101C.toInt() }
        fun rect(x: Int, y: Int, w: Int, h: Int, c: Int) {
            for (yy in y.coerceAtLeast(0) until (y + h).coerceAtMost(HEIGHT))
                for (xx in x.coerceAtLeast(0) until (x + w).coerceAtMost(WIDTH)) px[yy * WIDTH + xx] = c
        }
        rect(0, HEIGHT - 16, WIDTH, 16, 0xFF2A2A40.toInt())
        val colors = intArrayOf(0xFFE8B21A.toInt(), 0xFF4FA3FF.toInt(), 0xFF6BD66B.toInt(), 0xFFE05A5A.toInt())
        for (p in 0 until MAX_SEATS) {
            val at = SEATS + p * SEAT_SIZE
            val x = getShort(at); val y = getShort(at + 2); val m = getShort(at + 4)
            rect(x, y - 16, 16, 32, colors[p])
            for (b in 0 until 12) if (m and (1 shl b) != 0) rect(x + (b % 4) * 4, y - 24 - (b / 4) * 4, 3, 3, 0xFFFFFFFF.toInt())
        }
        // The frame count as a bar along the top, so a running game visibly moves.
        rect(0, 0, getInt(FRAMES) % WIDTH, 2, 0xFF808080.toInt())
        return px
    }

    private fun getShort(at: Int) = (ram[at].toInt() and 0xFF shl 8) or (ram[at + 1].toInt() and 0xFF)
    private fun putShort(at: Int, v: Int) { ram[at] = (v shr 8).toByte(); ram[at + 1] = v.toByte() }
    private fun getInt(at: Int) = ByteBuffer.wrap(ram, at, 4).int
    private fun putInt(at: Int, v: Int) { ByteBuffer.wrap(ram, at, 4).putInt(v) }
}
