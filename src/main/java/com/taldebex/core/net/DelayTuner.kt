package com.taldebex.core.net

class DelayTuner(private val min: Int = 1, private val max: Int = 3, private val window: Int = 180) {

    private var sum = 0
    private var n = 0

    // Averages the partner's advantage over each window of frames and nudges the delay by one step within [min, max].
    fun update(delay: Int, partnerAdvantage: Int): Int {
        sum += partnerAdvantage
        n++
        if (n < window) return delay
        // Example: 180 frames summing 300 average 1.67, raising delay 2 to 3; averaging -1.0 or
        // less lowers it.
        val avg = sum.toDouble() / n
        sum = 0
        n = 0
        return when {
            avg >= RAISE && delay < max -> delay + 1
            avg <= LOWER && delay > min -> delay - 1
            else -> delay
        }
    }

    private companion object {
        const val RAISE = 1.5
        const val LOWER = -1.0
    }
}
