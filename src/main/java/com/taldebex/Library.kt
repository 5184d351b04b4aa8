package com.taldebex

import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client for the ROM library service: lists the files and streams one of them,
 * authorising every request with a bearer key.
 */
class Library(url: String, private val key: String) {

    private val base: String = url.trim().trimEnd('/')
        .let { if ("://" in it) it else "https://$it" }

    data class Entry(val name: String, val size: Long)

    /** The library answered 401: the key wasn't accepted. */
    class WrongKey : IOException("The library didn't accept the key")

    /** The library answered with a server error (5xx). */
    class BusyLibrary(code: Int) :
        IOException("The library's server had a hiccup ($code). Try again in a moment.")

    /** An open connection to the library; closing it disconnects. */
    class Closeable(private val conn: HttpURLConnection) : java.io.Closeable {
        val inputStream: InputStream
            @Throws(IOException::class)
            get() = conn.inputStream

        override fun close() = conn.disconnect()
    }

    fun list(): List<Entry> {
        val arr = open("list").use { conn ->
            JSONObject(conn.inputStream.bufferedReader().readText()).getJSONArray("files")
        }
        return (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .map { Entry(it.getString("name"), it.optLong("size")) }
            .filter { it.name.endsWith(".zip", ignoreCase = true) }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Streams one archive to [to], reporting the running total after each read.
     * Throws [InterruptedIOException] once [cancelled] returns true.
     */
    fun download(name: String, to: File, cancelled: () -> Boolean = { false }, progress: (Long) -> Unit) {
        // URLEncoder form-encodes spaces as '+', which a path would keep literally. "My Game.zip"
        // becomes "My%20Game.zip".
        open(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).use { conn ->
            conn.inputStream.use { input ->
                FileOutputStream(to).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        // Cancellation is checked before each read, so a blocked read can still
                        // run up to readTimeout.
                        if (cancelled()) throw InterruptedIOException("Cancelled")
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // This reports the cumulative byte count, not the chunk size.
                        progress(done)
                    }
                }
            }
        }
    }

    /**
     * Opens [path] on the library. Connection failures and server errors are
     * retried up to [TRIES] times with a pause that grows by [RETRY_MS] each
     * attempt; a wrong key or any other answer fails at once.
     */
    private fun open(path: String): Closeable {
        var last: IOException? = null
        repeat(TRIES) { attempt ->
            if (attempt > 0) Thread.sleep(RETRY_MS * attempt)
            val conn = URL("$base/$path").openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("Authorization", "Bearer $key")
            val code = try {
                // A connect or read failure surfaces here as IOException and counts as a retryable
                // attempt.
                conn.responseCode
            } catch (e: IOException) {
                conn.disconnect(); last = e; return@repeat
            }
            when {
                // The connection stays open and the caller owns closing it.
                code == 200 -> return Closeable(conn)
                code == 401 -> { conn.disconnect(); throw WrongKey() }
                // Server errors are worth a pause and another go.
                code >= 500 -> { conn.disconnect(); last = BusyLibrary(code) }
                else -> { conn.disconnect(); throw IOException("The library answered $code") }
            }
        }
        // The fallback message is only reachable if TRIES were 0.
        throw last ?: IOException("The library didn't answer")
    }

    companion object {
        const val DEFAULT_URL = "https://arcade-library.example"
        private const val RETRY_MS = 1000L
        private const val TRIES = 3
    }
}
