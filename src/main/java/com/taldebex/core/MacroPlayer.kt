package com.taldebex.core

/** Steps through compiled frames, advancing once per new clock value. */
class MacroPlayer(private val frames: List<Frame>) {
    private var lastClock: Long? = null
    private var index = -1

    /** The frame to feed for this [clock], or null when the macro has finished. */
    fun tick(clock: Long): Frame? {
        // Only a larger clock advances; a repeated or earlier clock returns the same frame again.
        if (lastClock == null || clock > lastClock!!) {
            index++
            lastClock = clock
        }
        return frames.getOrNull(index)
    }

    /**
     * Becomes true only after a tick has moved past the last frame.
     */
    val done get() = index >= frames.size
}
