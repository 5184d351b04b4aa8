package com.taldebex

import android.content.Context
import com.taldebex.core.online.OnlineRooms
import com.taldebex.core.online.RoomInfo

/**
 * Signs in as this device's account, then looks up the room with the code
 * [clean].
 */
suspend fun joinInfo(
    context: Context,
    rooms: OnlineRooms,
    clean: String,
): RoomInfo? {
    // This signs in on every call, and if sync throws, find never runs.
    Online.account(context).sync(Online.defaultName())
    return rooms.find(clean)
}
