package com.taldebex

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Records an uncaught crash to a file so it can be read back later, then hands the crash on to the
 * previous handler.
 */
object CrashLog {
    private fun file(context: Context) = File(context.filesDir, "last-crash.txt")

    fun install(context: Context) {
        // The application context keeps the handler from holding an activity.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Overwrites, so only the latest crash is kept.
                file(app).writeText(
                    "90s Kid Arcade crash\n" +
                        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n" +
                        "Thread: ${thread.name}\n\n${error.stackTraceToString()}",
                )
            }
            // The previous handler, if any, still does its usual crash handling.
            previous?.uncaughtException(thread, error)
        }
    }

    /** The last crash, if any; the file is deleted once read. */
    fun take(context: Context): String? {
        val f = file(context)
        if (!f.isFile) return null
        // Deleted even if reading fails, so a bad file is not offered again.
        return runCatching { f.readText() }.getOrNull().also { f.delete() }
    }
}
