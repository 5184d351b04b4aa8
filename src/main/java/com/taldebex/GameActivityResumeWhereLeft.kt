package com.taldebex

import androidx.lifecycle.Lifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun GameActivity.resumeWhereLeft(scope: CoroutineScope, autoFile: File?) {
    if (autoFile != null) {
        // Restore runs off the main thread, and the message shows only when it succeeds. A null
        // file skips restoring but still starts the refresh loop.
        val restored = withContext(Dispatchers.IO) { restoreFromFile(autoFile) }
        if (restored) announce("Continuing where you left off")
    }
    // Then refresh the auto save about once a minute, but only while the game
    // is running in the foreground.
    while (scope.isActive) {
        // Waiting first means the first refresh comes a minute after start.
        delay(60_000L)
        val running = !paused && !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (running) {
            val state = withContext(Dispatchers.IO) { readAutoState() }
            // A null state leaves the previous auto save as it is.
            if (state != null) keepAutoState(state)
        }
    }
}
