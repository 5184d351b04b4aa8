package com.taldebex

import com.taldebex.core.SeatStatus
import com.taldebex.core.SeatWatch
import com.taldebex.core.net.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts a netplay room: the owner records the starting state, then the room gets its listener. */
class NetplayStart(
    private val room: Room,
    private val activity: GameActivity,
    private val seats: SeatStatus?,
    private val seatWatch: SeatWatch?
) {
    /**
     * Only the owner captures a start state; a guest goes straight to room.start.
     */
    suspend fun run() {
        if (room.isOwner) {
            // The state every peer starts from.
            val stateNow = withContext(Dispatchers.IO) { activity.retroView.serializeState() }
            // Set before room.start below, so the start state is already in place when the room
            // starts.
            room.startState = stateNow
            // Nobody else here yet: show the waiting room.
            if (room.members.isEmpty()) {
                activity.updateRoomUi()
                activity.show(GameDialog.Room(true))
            }
        }
        // Owner and guest alike start the room.
        room.start(NetplayRoomListener(room, activity, seats, seatWatch))
    }
}
