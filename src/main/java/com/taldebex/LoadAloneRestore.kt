package com.taldebex

/** Restores the emulator state from `bytes`; returns whether it succeeded. */
internal class LoadAloneRestore(
    private val activity: GameActivity,
    private val bytes: ByteArray,
) {
    /**
     * Passes on unserializeState's result unchanged; nothing it throws is caught here.
     */
    operator fun invoke(): Boolean = activity.retroView.unserializeState(bytes)
}
