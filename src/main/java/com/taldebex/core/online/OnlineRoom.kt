package com.taldebex.core.online

import com.taldebex.core.net.NetLog
import com.taldebex.core.net.Room
import com.taldebex.core.net.WebRtcTransport
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A room that the server knows about.
 *
 * It keeps the room alive on the server by touching it, may flip it in and out of the list,
 * and takes it down. The game itself runs in the [room] underneath.
 */
class OnlineRoom(
    val room: Room,
    /** The code players type to join. */
    val code: String,
    val transport: WebRtcTransport,
    private val server: RoomServer,
    open: Boolean = false,
) {
    @Volatile private var closed = false

    /** Whether it is showing in the list right now. Setting it lists, or stops listing, the room. */
    @Volatile var open: Boolean = open
        set(value) {
            // The server is told first: if that throws, the field keeps its old value and still
            // matches the server.
            server.setOpen(code, value)
            field = value
        }

    /**
     * Touches the room on the server every [TOUCH_MS]. A missed touch is a log line, not a
     * broken room.
     */
    private val keepAlive: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "room-keepalive").apply { isDaemon = true } }

    init {
        // The first touch comes one period after creation, not straight away.
        keepAlive.scheduleAtFixedRate({
            // Swallowed here because there is nobody to throw to on a timer; the failure is
            // still worth finding in the log.
            runCatching { server.touch(code) }
                .onFailure { NetLog.add("room $code: couldn't tell the server it's open: ${it.message}") }
        }, TOUCH_MS, TOUCH_MS, TimeUnit.MILLISECONDS)
    }

    /** Whether this room can be opened: only if its transport hides the players' addresses. */
    val canOpen: Boolean get() = transport.hideAddresses

    /** Tell the server, then end the room and everything under it. Best-effort. */
    fun close() {
        // Later calls return here and do nothing.
        if (closed) return
        closed = true
        // Touching stops first, so no new touch starts once the room is being taken down.
        keepAlive.shutdownNow()
        // Wrapped so that a failing room still lets the transport close and the server hear that
        // we left.
        runCatching { room.close() }
        transport.close()
        runCatching { server.leave(code) }
    }

    companion object {
        const val TOUCH_MS = 60_000L
    }
}
