package com.taldebex

// What the room screen shows right now.
data class RoomUi(
    val key: String,
    val maxPlayers: Int,
    val people: List<RoomPerson>,
    val watching: Boolean,
    val canFree: Boolean = false,
    val online: Boolean = false,
    val pingMs: Int? = null,
    val open: Boolean? = null,
    val canOpen: Boolean = false,
    val voiceHost: Boolean = false,
    val watchersListen: Boolean = false,
    val friends: List<RoomFriend> = emptyList(),
) {
    /**
     * A seat of 0 or more means playing and a negative seat means watching, so players and
     * watchers together always cover everyone in people.
     */
    val players: List<RoomPerson> get() = people.filter { it.seat >= 0 }.sortedBy { it.seat }
    val watchers: List<RoomPerson> get() = people.filter { it.seat < 0 }
        // In queue order; those without a place in the queue go last.
        .sortedBy { if (it.line > 0) it.line else Int.MAX_VALUE }

    // Our place in the watchers queue, 0 when we are not watching.
    val linePlace: Int get() = people.firstOrNull { it.you && it.seat < 0 }?.line ?: 0

    /**
     * This is not clamped: with maxPlayers 2 and 3 seated players it gives -1.
     */
    val freeSeats: Int get() = (maxPlayers - players.size)
}
