package com.taldebex.core.net

import kotlin.math.round

// Keeps phones on the same frames by telling the one that got ahead how long to wait.
class TimeSync(
    private val window: Int = 60, // frames of history behind each measurement
    private val rest: Int = 15, // frames to wait after correcting before taking another reading
) {
    // Running sums per partner slot.
    private val total = LongArray(MAX_IDS)
    /**
     * Slots index these arrays directly, so every partner slot must be in 0..15.
     */
    private val samples = IntArray(MAX_IDS)
    private var frames = 0
    private var resting = window // let the clocks line up at game start before reading them

    // Returns how many frames to wait, 0 for none. `lead` gives the measured lead for a partner
    // slot in frames, or null while it is not known.
    @Synchronized
    fun update(partners: List<Int>, lead: (slot: Int) -> Int?): Int {
        if (resting > 0) {
            resting--
            return 0
        }
        frames++
        for (p in partners) {
            // A partner whose lead is unknown gets no reading this frame, so it may fall short of
            // `ready`.
            val now = lead(p) ?: continue
            total[p] += now.toLong()
            samples[p]++
        }
        // Before the window has filled, QUICK readings are enough, but only a lead of FAR_AHEAD
        // is acted on.
        val ready = if (frames < window) QUICK else window / 2
        val enough = partners.filter { samples[it] >= ready }
        // The largest halved average lead among partners with enough readings.
        val ahead = enough.maxOfOrNull { total[it].toDouble() / samples[it] / 2.0 } ?: 0.0
        if (frames < window) {
            if (ahead < FAR_AHEAD) return 0
        }
        // Every decision starts a fresh window, so readings are never carried across one.
        clear()
        if (ahead < AHEAD) {
            return 0
        }
        resting = rest
        // A lead of 9.0 still waits only MAX_WAIT frames. `resting` then skips the next `rest`
        // calls.
        return round(ahead).toInt().coerceIn(1, MAX_WAIT)
    }

    @Synchronized
    fun reset() {
        clear()
        resting = window
    }

    private fun clear() {
        total.fill(0)
        samples.fill(0)
        frames = 0
    }

    private companion object {
        // Smallest lead worth waiting for.
        const val AHEAD = 0.75

        // Readings per partner needed before the window has filled.
        const val QUICK = 15

        // Most frames to wait at once.
        const val MAX_WAIT = 4

        // Lead acted on before the window has filled.
        const val FAR_AHEAD = 2.0
    }
}
