package com.taldebex

import kotlinx.coroutines.delay

/** Waits briefly, then runs `after`. */
internal suspend fun closeAfterDelay(after: suspend () -> Unit) {
    // Waits a fixed 120 ms; if cancelled during the wait, `after` never runs.
    delay(120)
    after()
}
