package com.taldebex.core.net

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory log of timestamped network messages, keeping only the most
 * recent [MAX] lines.
 */
object NetLog {
    private const val MAX = 400
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Optional callback that receives each message as it is added. */
    @Volatile var echo: ((String) -> Unit)? = null

    fun add(text: String) {
        echo?.invoke(text)
        // SimpleDateFormat is not thread-safe, so formatting locks on the formatter. Echo is
        // called before this, outside both locks.
        val line = synchronized(time) { time.format(Date()) } + "  " + text
        synchronized(lines) {
            lines.addLast(line)
            // Oldest lines go first, so the 401st add evicts the first line.
            while (lines.size > MAX) lines.removeFirst()
        }
    }

    fun dump(): String = synchronized(lines) { lines.joinToString("\n") }

    fun clear() {
        synchronized(lines) { lines.clear() }
    }
}
