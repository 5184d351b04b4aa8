package com.taldebex.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One signaling message on the control channel, encoded as JSON.
 *
 * [instance] is optional and defaults to null.
 */
@Serializable
data class Signal(
    /** [OFFER] / [ANSWER] / [CANDIDATE] / [BYE] / [AGAIN] / [HELLO] / [RESTART] */
    val kind: String,
    /** The sender's id. */
    val from: String,
    /** The receiver's id. */
    val to: String,
    /** The session's generation. */
    val gen: Int = 0,
    /** The sending instance's id. */
    val instance: String? = null,
    val sdpType: String? = null,
    val sdp: String? = null,
    val mid: String? = null,
    val index: Int = 0,
) {
    /**
     * Fields still at their defaults, such as gen 0 or a null sdp, are omitted from the output.
     */
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        // Negotiation
        const val OFFER = "offer"
        const val ANSWER = "answer"
        const val CANDIDATE = "candidate"
        // Lifecycle
        const val BYE = "bye"
        const val AGAIN = "again"
        const val HELLO = "hello"
        const val RESTART = "restart"

        // Unknown keys are skipped, so a message with extra fields still decodes instead of
        // becoming null.
        private val json = Json { ignoreUnknownKeys = true }

        /** Null when [text] does not parse. */
        fun decode(text: String): Signal? = runCatching {
            // Malformed JSON or a missing kind, from or to throws here; runCatching turns that
            // into null.
            json.decodeFromString(serializer(), text)
        }.getOrNull()
    }
}
