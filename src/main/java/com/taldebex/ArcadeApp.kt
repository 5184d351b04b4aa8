package com.taldebex

import android.app.Application

/**
 * Process-scoped crash capture: the handler goes in before anything else launches.
 */
class ArcadeApp : Application() {
    /**
     * Installed first so crashes during the rest of startup are still recorded.
     */
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
    }
}
