package com.taldebex.core.net

import java.util.concurrent.CompletableFuture

/**
 * The one connection every higher layer is written against. Asynchronous results
 * cross this seam as a [CompletableFuture].
 *
 * Two channels: [RELIABLE] and [QUICK].
 */
interface RtcPeer {

    /** Create an offer. */
    fun offer(restart: Boolean): CompletableFuture<Sdp>

    /** Answer the other end's offer. */
    fun answer(offer: Sdp): CompletableFuture<Sdp>

    /** Take in the other end's answer. */
    fun accept(answer: Sdp): CompletableFuture<Unit>

    /**
     * A remote candidate; local ones come out through Events.onCandidate.
     */
    fun addCandidate(candidate: Candidate)

    /** Send [data] on [channel]. Returns false when it could not be sent. */
    fun send(channel: Int, data: ByteArray): Boolean

    /** Bytes queued on [channel]. */
    fun buffered(channel: Int): Long

    /** Turn sending of this device's voice on or off. */
    fun setVoice(send: Boolean) {}

    /**
     * Ignored by default, as is setVoice.
     */
    fun setVoiceVolume(volume: Double) {}

    /** The current voice level; completes with null by default. */
    fun voiceLevel(): CompletableFuture<Double?> = CompletableFuture.completedFuture(null)

    /**
     * The route in use, delivered asynchronously like the SDP steps.
     */
    fun path(): CompletableFuture<PathInfo?>

    fun close()

    interface Events {
        fun onCandidate(candidate: Candidate)
        fun onState(state: PeerState)
        fun onOpen(channel: Int)
        fun onMessage(channel: Int, data: ByteArray)
    }

    /**
     * Channel ids for send, buffered and the Events channel callbacks.
     */
    companion object {
        const val RELIABLE = 0
        const val QUICK = 1
    }
}
