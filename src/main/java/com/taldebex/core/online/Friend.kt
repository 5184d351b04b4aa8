package com.taldebex.core.online

/** A friend-list row. */
data class Friend(
    val id: String,
    val name: String,
    val icon: Int,
    val status: Status,
    val online: Boolean = false,
    val playing: String? = null,
    /** Non-null when a room is open. */
    val room: String? = null,
    val roomSpace: Boolean = false,
) {
    /**
     * Where the row stands: an accepted friend, or a pending request either way.
     */
    enum class Status { FRIEND, INCOMING, OUTGOING }
}
