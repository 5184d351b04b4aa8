package com.taldebex.core.online

import com.taldebex.core.net.IceServer
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject

/**
 * The TURN relay credentials a room's ICE setup needs, behind one rule: **never hold up a room
 * to fetch them.** The credentials handed out are always the ones most recently fetched; when
 * they're expiring, a fresh set is fetched on a background thread and swapped in for whatever the
 * *next* caller gets. First time only, with nothing cached yet, the caller fetches and waits.
 *
 * An [OnlineError] during the fetch means "relay unavailable right now": this falls back to STUN
 * with a 60-second retry.
 */
class RelayServers(
    private val supa: Supabase,
    private val room: String,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var servers: List<IceServer>? = null
    private var until = 0L
    @Volatile private var refreshing = false
    /** Guards the cached pair alone, so handing it out never waits on a fetch, which holds `this`. */
    private val cache = Any()
    /** Why there's no relay, when there isn't. */
    @Volatile var note: String? = null
        private set
    /**
     * One background refresher, only asked when `get()` has something to hand out already. Its
     * thread ends when idle, so a finished room leaves none behind.
     */
    private val refresher = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "relay-servers").apply { isDaemon = true }
    }

    fun get(): List<IceServer> {
        // Both fields are read under the cache lock together, so the expiry checked always belongs
        // to the list handed out.
        val (cached, until) = synchronized(cache) { servers to until }
        // Nothing in hand yet: pay the fetch, once, on the caller's thread.
        cached ?: return fetch()
        // Expiring: refresh in the background and hand out what is cached meanwhile.
        if (now() >= until && !refreshing) {
            // Set before queuing, so later calls keep handing out the cached list instead of
            // queuing another refresh.
            refreshing = true
            // Cleared in finally, so a fetch that throws still lets a later call start a refresh.
            refresher.execute { try { fetch() } finally { refreshing = false } }
        }
        return cached
    }

    @Synchronized private fun fetch(): List<IceServer> {
        // A caller that waited on the lock while another fetch ran gets that fresh result without
        // fetching again.
        if (servers?.let { now() < until } == true) return servers!!
        return try {
            val resp = supa.function("turn-credentials", buildJsonObject { put("room", room) }).jsonObject
            val iceServers = resp["iceServers"]!!.jsonArray
            val parsed = iceServers.map { e ->
                val o = e.jsonObject
                val urls = o["urls"]!!
                // "urls" may be a list or a single string
                val u = runCatching { urls.jsonArray.map { it.jsonPrimitive.content } }
                    .getOrElse { listOf(urls.jsonPrimitive.content) }
                IceServer(u, o["username"]?.jsonPrimitive?.contentOrNull, o["credential"]?.jsonPrimitive?.contentOrNull)
            }
            // A missing or non-numeric ttl is treated as 3600 seconds.
            val ttl = resp["ttl"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600
            // E.g. ttl 3600 gives a refresh after 3300 s, and ttl 200 is held to the 60 s floor.
            val fresh = parsed + STUN
            synchronized(cache) {
                until = now() + (ttl - 300).coerceAtLeast(60) * 1000  // refresh a touch early
                servers = fresh
            }
            note = null; fresh
        } catch (e: OnlineError) {
            note = if (e is OnlineError.Paused) e.message else explainOnline(e)
            // STUN is cached as a real result, so get() waits the 60 s before asking again.
            synchronized(cache) { until = now() + 60_000; servers = STUN }; STUN
        }
    }

    companion object {
        /** Free and direct: media only flows when NATs allow. */
        val STUN = listOf(IceServer(listOf("stun:stun.cloudflare.com:3478", "stun:stun.l.google.com:19302")))
    }
}
