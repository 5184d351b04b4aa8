package com.taldebex

/** Deletes the autosave and resets the core. */
class StartOverReset(private val activity: GameActivity) {
    fun run() {
        // Deleted first, so no autosave from before the reset remains.
        activity.autoStateFile.delete()
        activity.retroView.reset()
    }
}
