package com.taldebex

import com.taldebex.core.SeatStatus
import com.taldebex.core.SeatWatch
import com.taldebex.core.net.ChatLine
import com.taldebex.core.net.Room
import com.taldebex.core.net.RoomListener
import com.taldebex.core.net.VoiceRules
import com.swordfish.libretrodroid.LibretroDroid
import java.nio.ByteBuffer

/**
 * Everything the room pushes into us: remote inputs, pause sync, snapshots, state loads, seat prompts.
 */
class NetplayRoomListener(
    private val room: Room,
    private val activity: GameActivity,
    private val seats: SeatStatus?,
    private val seatWatch: SeatWatch?
) : RoomListener {

    override fun onRemote(player: Int, start: Int, masks: IntArray) {
        var accepted = true
        // Every mask is pushed even after a refusal, because the call sits left of &&. Mask i
        // belongs to frame start + i.
        for ((i, m) in masks.withIndex()) accepted = LibretroDroid.pushRemoteInput(player, start + i, m) && accepted
        // A watcher whose remote inputs were refused asks for a resync.
        if (!accepted && room.watching) activity.sendNet { it.requestResync() }
    }

    // The game stopped matching the others': ask for the state again.
    override fun onDesync(frame: Int) {
        activity.sendNet { it.requestResync() }
    }

    // Room closed.
    override fun onClosed(reason: String) {
        activity.runOnUiThread { activity.netEnded(reason) }
    }

    // Connection lost: try to reconnect.
    override fun onLost(reason: String) {
        activity.runOnUiThread { activity.reconnect(room, reason) }
    }

    // A partner paused or resumed; freeze only while the partner is paused and there is no internet link.
    override fun onPartnerPaused(player: Int, paused: Boolean) {
        activity.runOnUiThread {
            // Worked out from the room rather than the paused argument. With an internet link, a
            // partner's pause never freezes us.
            activity.remotePaused = room.partnerPaused && room.internet == null
            activity.applyNetFreeze()
        }
    }

    // News from the room goes to the overlay toast.
    override fun onNews(message: String) {
        activity.runOnUiThread {
            activity.announce(message)
            if (room.watching) activity.askedWith = null
            activity.updateRoomUi()
        }
    }

    // The roster changed: refresh the room screen and the voice setup.
    override fun onRoster() {
        activity.runOnUiThread { activity.updateRoomUi(); activity.applyVoice() }
    }

    override fun onVoiceRules(rules: VoiceRules) {
        activity.runOnUiThread {
            if (activity.destroyed) return@runOnUiThread
            // Refresh the room screen, then reapply the voice setup under the new rules.
            activity.updateRoomUi()
            activity.applyVoice()
        }
    }

    override fun onChat(line: ChatLine) {
        activity.runOnUiThread { if (!activity.destroyed) activity.heardChat(room, line) }
    }

    // Whether a seat is free: null when the seat state can't be told or there is no seat watch.
    override fun seatFree(seat: Int): Boolean? {
        // Returns null both when there are no seats and when isOut gives null.
        val out = seats?.isOut(seat) { a -> readByte(a) } ?: return null
        return seatWatch?.sample(seat, out, activity.gameMs())
    }

    // Accepts a state only if its size matches our own state's size.
    override fun canLoad(state: ByteArray): Boolean {
        if (activity.destroyed) return false
        val now = LibretroDroid.getNetState()
        // The net state starts with a 4-byte frame number, so a 100-byte net state means a 96-byte
        // state. Without one, fall back to serializing. -1 on failure so no state matches.
        val size = if (now.size > 4) now.size - 4 else runCatching {
            activity.retroView.serializeState(false).size
        }.getOrDefault(-1)
        return state.size == size
    }

    // The core's net state, split into its leading 4-byte frame number and the state itself.
    override fun snapshot(): Pair<Int, ByteArray>? {
        if (activity.destroyed) return null
        val raw = LibretroDroid.getNetState()
        if (raw.size <= 4) return null
        // ByteBuffer reads big-endian by default.
        val frame = ByteBuffer.wrap(raw, 0, 4).int
        return frame to raw.copyOfRange(4, raw.size)
    }

    // Freezes the game and serializes its state; unfreezes if that fails.
    override fun captureState(): ByteArray {
        if (activity.destroyed) error("The game screen closed")
        // On success the game stays frozen with seating set; onSeating clears seating later.
        activity.seating = true
        LibretroDroid.setFrozen(true)
        return try {
            activity.retroView.serializeState(false)
        } catch (e: Exception) {
            activity.seating = false
            LibretroDroid.setFrozen(false)
            throw e
        }
    }

    // Arms netplay, places the start frame, loads the given state, then resets the local UI state.
    override fun onSeating(epoch: Int, activeMask: Int, state: ByteArray?, startFrame: Int) {
        if (activity.destroyed) return
        // Freezing, arming netplay and loading happen on the calling thread, before the UI block
        // runs.
        activity.seating = true
        LibretroDroid.setFrozen(true)
        LibretroDroid.setNetplay(true, room.localPlayer, activity.game.players, 12, activeMask)
        // A startFrame of zero or less leaves the core's frame unchanged.
        if (startFrame > 0) LibretroDroid.netStartAt(startFrame)
        if (state != null) activity.retroView.unserializeState(state, false)
        activity.runOnUiThread {
            activity.netLost = false
            activity.lastSumFrame = -1L
            activity.lastNetFrame = -1
            activity.remotePaused = room.partnerPaused && room.internet == null
            activity.hud.releaseAll(); activity.pad.releaseAll(); activity.localMask = 0
            // A key asked for before seating is replayed as a 6-frame tap, but only for a player,
            // never a watcher.
            activity.tapKey = activity.askedWith?.takeIf { !room.watching }
            activity.tapFrames = if (activity.tapKey != null) 6 else 0
            activity.askedWith = null
            // Watchers are never left paused. A player with an open dialog pauses now. An already
            // paused player tells the room.
            when {
                room.watching -> activity.localPaused = false
                activity.dialog != null && !activity.localPaused -> activity.pauseEmulation()
                activity.localPaused -> activity.sendNet { it.sendPause(true) }
            }
            activity.netStarted = true
            activity.seating = false
            activity.catchingUp = room.watching
            activity.applyNetFreeze()
            activity.updateRoomUi()
            // Null means no seating yet. The owner's first seat as a player gets no announcement.
            val was = activity.wasWatching
            when {
                was == true && !room.watching ->
                    activity.announce("You're player ${room.localPlayer + 1}!", true)
                was == false && room.watching -> activity.announce("You're watching now")
                // First arrival as a watcher.
                was == null && room.watching -> activity.announce("You're watching. Press COIN or START to play")
                // A guest's first seat.
                was == null && !room.watching && !room.isOwner ->
                    activity.announce("You're player ${room.localPlayer + 1}!", true)
            }
            activity.wasWatching = room.watching
        }
    }
}
