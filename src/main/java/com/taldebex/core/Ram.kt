package com.taldebex.core

/**
 * A read of a game's work RAM, in one window or more.
 *
 * [swap] is XORed into each offset within a window.
 */
class Ram(
    val windows: List<Pair<Int, ByteArray>>,
    val swap: Int = 1,
) {
    init {
        // Each base must share no bits with swap, so XOR stays within the window; with swap 1,
        // bases are even.
        require(windows.all { (base, _) -> swap and base == 0 }) { "windows must start on a word" }
    }

    /** One window at [base]. */
    constructor(base: Int, buf: ByteArray, swap: Int = 1) : this(listOf(base to buf), swap)

    /** The unsigned byte at [addr]. */
    fun byte(addr: Int): Int {
        // Windows are tried in order; the first that holds the address wins.
        for ((base, buf) in windows) {
            val i = addr - base
            if (i in buf.indices) return buf[i xor swap].toInt() and 0xff
        }
        throw IllegalArgumentException("0x${addr.toString(16)} is outside the RAM read")
    }

    /**
     * High byte first: bytes 0x12 then 0x34 give 0x1234.
     */
    fun word(addr: Int) = byte(addr) shl 8 or byte(addr + 1)

    companion object {
        /** Where the work RAM read starts, and how long it is. */
        const val START = 0x108000
        // The read covers 0x108000 up to, not including, 0x10B000.
        const val LENGTH = 0x3000
    }
}
