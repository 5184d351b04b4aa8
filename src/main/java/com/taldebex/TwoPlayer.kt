package com.taldebex

/** What the Two-Player section is showing on screen. */
sealed interface TwoPlayer {
    data object Hub : TwoPlayer                              // pick the mode
    /**
     * online defaults to false, so PickGame() with no argument means offline.
     */
    data class PickGame(val online: Boolean = false) : TwoPlayer  // choose which game
}
