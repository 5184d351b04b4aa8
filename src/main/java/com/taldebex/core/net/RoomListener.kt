package com.taldebex.core.net

/**
 * Only onRemote, onDesync, onSeating, captureState and onClosed lack defaults.
 */
interface RoomListener {

    /** Remote inputs of [player], starting at frame [start]. */
    fun onRemote(player: Int, start: Int, masks: IntArray)

    /** Whether [state] may be loaded. */
    fun canLoad(state: ByteArray): Boolean = true

    /** The game state stopped matching at [frame]. */
    fun onDesync(frame: Int)

    /** A partner paused or resumed. */
    fun onPartnerPaused(player: Int, paused: Boolean) {}

    /** How to treat this player's voice right now. */
    fun onVoiceRules(rules: VoiceRules) {}

    /** A new seating for [epoch]: the [activeMask] of seats, the [state] to load (null: keep the one running) and the frame to start from. */
    fun onSeating(epoch: Int, activeMask: Int, state: ByteArray?, startFrame: Int)

    /** The roster changed. */
    fun onRoster() {}

    /** Whether [seat] is free, or null when unknown. */
    fun seatFree(seat: Int): Boolean? = null

    /** A frame and its state, or null when there is none. */
    fun snapshot(): Pair<Int, ByteArray>? = null

    /**
     * A status message; ignored by default.
     */
    fun onNews(message: String) {}

    /**
     * A chat line; ignored by default.
     */
    fun onChat(line: ChatLine) {}

    /**
     * The current game state. Every listener must supply it, unlike snapshot, which may return
     * null.
     */
    fun captureState(): ByteArray

    /** The room closed. */
    fun onClosed(reason: String)

    /** The connection was lost; treated as a close by default. */
    fun onLost(reason: String) = onClosed(reason)
}
