package com.taldebex.core.online

import com.taldebex.core.net.NetLog
import com.taldebex.core.net.Signal
import com.taldebex.core.net.Signaling
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Signaling that runs over a Supabase broadcast channel: one private
 * `realtime:room:<id>` channel per game, where [send] is a `broadcast` "signal" event
 * and [listen] is the channel's callback. The access token is pushed to the open
 * channel when it changes rather than the socket being torn down.
 */
class RealtimeSignaling(
    private val supa: Supabase,
    private val room: String,
    override val self: String,
    private val client: OkHttpClient = shared,
    private val socketUrl: String =
        supa.url.replace("https://", "wss://").replace("http://", "ws://").trimEnd('/') +
            "/realtime/v1/websocket?apikey=${supa.publicKey}&vsn=1.0.0",
) : Signaling {
    companion object {
        private const val HEARTBEAT_MS = 25_000L
        private const val MAX_WAITING = 200
        private const val STALE_NS = 15_000_000_000L

        val shared: OkHttpClient by lazy {
            // This is a WebSocket-level ping, separate from the 25 s Phoenix heartbeat in beat().
            OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
        }
    }

    private val topic = "realtime:room:$room"

    private var socket: WebSocket? = null
    private val timers: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "realtime").apply { isDaemon = true }
    }

    /** Guards everything below against the socket/heartbeat threads. */
    private val lock = Any()
    private var ref = 0
    private var joined = false
    private var joinRef = ""
    private var token = ""
    private var attempt = 0

    /** Buffered while the channel is down, oldest first, as timestamped JSON. */
    private val waiting = ArrayDeque<Pair<Long, String>>()
    @Volatile private var handler: ((Signal) -> Unit)? = null

    @Volatile private var closed = false

    /** Why the channel isn't usable right now, if it isn't. */
    @Volatile var problem: String? = null
        private set

    init {
        // Connecting runs on the timer thread, so the constructor never calls accessToken. Opens
        // and retries are serialized on that single thread.
        timers.execute(::open)
        timers.scheduleAtFixedRate(::beat, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS)
    }

    val ready: Boolean get() = synchronized(lock) { joined }

    override fun listen(handler: (Signal) -> Unit) {
        this.handler = handler
    }

    override fun send(signal: Signal) {
        if (closed) throw IOException("Signaling closed")
        val payload = buildJsonObject {
            put("type", "broadcast")
            put("event", "signal")
            put("payload", Json.parseToJsonElement(signal.encode()))
        }
        synchronized(lock) {
            if (joined && push("broadcast", payload)) return
            // Not up (yet): hold it for the join, dropping the oldest if it never comes.
            if (waiting.size >= MAX_WAITING) waiting.removeFirst()
            waiting.addLast(System.nanoTime() to payload.toString())
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        synchronized(lock) {
            // The leave goes out before the socket is closed, and only while joined.
            if (joined) push("phx_leave", buildJsonObject { })
            socket?.close(1000, "bye")
            socket = null
            joined = false
        }
        // Stops the heartbeat and any pending reconnect or rejoin.
        timers.shutdownNow()
    }

    // Connection
    private fun open() {
        if (closed) return
        token = try {
            supa.accessToken()
        } catch (e: OnlineError) {
            problem = explainOnline(e)
            retry()
            return
        }
        val ws = client.newWebSocket(Request.Builder().url(socketUrl).build(), Listener())
        // close() may have run while the token was fetched: its socket is not kept, but cancelled.
        synchronized(lock) { if (closed) ws.cancel() else socket = ws }
    }

    /** Reconnect in 0.5 s doubling to 30 s. */
    private fun retry() {
        if (closed) return
        // Backoff grows 500, 1000, 2000 … 32000 ms and is capped at 30000. The shift count stops
        // at 6 so it never overflows, and a successful join resets attempt to 0.
        val wait = minOf(30_000L, 500L shl minOf(attempt++, 6))
        // After close() has shut the executor down, schedule throws, and that is swallowed here.
        runCatching { timers.schedule(::open, wait, TimeUnit.MILLISECONDS) }
    }

    /** A Phoenix frame out of [ref]'s counter. Callers hold [lock]. */
    private fun push(
        event: String,
        payload: JsonObject,
        topicOf: String = topic,
    ): Boolean {
        val ws = socket ?: return false
        val msg = buildJsonObject {
            put("topic", topicOf)
            put("event", event)
            put("payload", payload)
            put("ref", (++ref).toString())
            // join_ref goes only on room frames. The heartbeat on "phoenix" carries none.
            if (topicOf == topic) put("join_ref", joinRef)
        }
        return ws.send(msg.toString())
    }

    /** Open or re-open the room channel with the current access token. */
    private fun join(): Boolean = synchronized(lock) {
        ++ref
        joinRef = (ref + 1).toString()   // the ref the push below is about to take
        val config = buildJsonObject {
            put("config", buildJsonObject {
                put("broadcast", buildJsonObject { put("self", false); put("ack", false) })
                put("presence", buildJsonObject { put("key", "") })
                put("private", true)
            })
            put("access_token", token)
        }
        push("phx_join", config)
    }

    /** Every 25 s: the `phoenix` heartbeat first, then -- only once the join has been
     * acknowledged -- the access token again if it has changed since the last one sent. */
    private fun beat() {
        if (closed) return
        synchronized(lock) { push("heartbeat", buildJsonObject { }, "phoenix") }
        // A token is only resent on a joined channel. If fetching it fails, this beat is skipped
        // and the next one tries again.
        if (!ready) return
        val fresh = runCatching { supa.accessToken() }.getOrNull() ?: return
        synchronized(lock) {
            if (joined && fresh != token) {
                token = fresh
                push("access_token", buildJsonObject { put("access_token", token) })
            }
        }
    }

    private fun onText(text: String) {
        val m = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val event = m["event"]?.jsonPrimitive?.contentOrNull ?: return
        val payload = m["payload"]?.let { runCatching { it.jsonObject }.getOrNull() }
        // Frames for other topics are ignored, including replies to the "phoenix" heartbeat.
        if (m["topic"]?.jsonPrimitive?.contentOrNull != topic) return

        when (event) {
            "broadcast" -> {
                val inner = payload?.get("payload")?.jsonObject ?: return
                val signal = Signal.decode(inner.toString()) ?: return
                // Broadcasts reach every member of the room, so signals addressed to another peer
                // are dropped here.
                if (signal.to == self) handler?.invoke(signal)
            }
            "phx_reply" -> {
                // Only the reply carrying the join's ref changes state. Replies to broadcasts and
                // token pushes fall through.
                if (m["ref"]?.jsonPrimitive?.contentOrNull != joinRef) return
                val status = payload?.get("status")?.jsonPrimitive?.contentOrNull
                if (status == "ok") {
                    synchronized(lock) {
                        joined = true
                        attempt = 0
                        problem = null
                        // Anything buffered more than 15 s before the join is dropped instead of
                        // sent. With MAX_WAITING at 200, at most 200 fresh signals go out, oldest
                        // first.
                        val horizon = System.nanoTime() - STALE_NS
                        while (waiting.isNotEmpty()) {
                            val (at, json) = waiting.removeFirst()
                            if (at >= horizon) push("broadcast", Json.parseToJsonElement(json).jsonObject)
                        }
                    }
                    NetLog.add("signaling: in room $room")
                } else {
                    // The join was refused: record why and drop this socket.
                    problem = payload?.get("response")?.jsonObject?.get("reason")
                        ?.jsonPrimitive?.contentOrNull ?: "refused"
                    NetLog.add("signaling: couldn't join room $room: $problem")
                    // The close comes back through the listener into dropped(), which schedules
                    // the backoff retry. attempt is not reset on a refusal.
                    synchronized(lock) { socket?.close(1000, "refused") }
                }
            }
            "system" -> {
                if (payload?.get("status")?.jsonPrimitive?.contentOrNull == "error") {
                    problem = payload?.get("message")?.jsonPrimitive?.contentOrNull
                }
            }
            "phx_close", "phx_error" -> {
                // This channel is gone but the socket may survive; come back on our own.
                synchronized(lock) { joined = false }
                // Rejoins on the same socket. If the socket itself is gone, dropped() handles
                // reconnecting instead.
                if (!closed) runCatching { timers.schedule(::join, 1000, TimeUnit.MILLISECONDS) }
            }
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Only the socket currently held may join. Callbacks from a replaced socket are
            // ignored.
            if (synchronized(lock) { socket } !== webSocket) return   // a stale leftover opening late
            join()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (synchronized(lock) { socket } !== webSocket) return   // a stale leftover
            onText(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Completes the close handshake. After dropped() clears socket, the later onClosed for
            // this socket is treated as stale, so there is only one retry per loss.
            webSocket.close(1000, null)
            dropped(webSocket, "closed by the server ($code)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            dropped(webSocket, t.message ?: "failed")

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            dropped(webSocket, "closed ($code)")

        private fun dropped(webSocket: WebSocket, why: String) {
            synchronized(lock) {
                // This identity check also makes the first of onClosing, onFailure and onClosed
                // the only one that triggers a retry.
                if (socket !== webSocket) return   // a stale leftover; do not retry on its behalf
                socket = null
                joined = false
            }
            if (closed) return
            NetLog.add("signaling: connection lost ($why), reconnecting")
            retry()
        }
    }
}
