package com.taldebex

import com.taldebex.core.net.Room

/** Run a netplay action on the current room, or do nothing without one. */
internal suspend fun GameActivity.sendNet(action: (Room) -> Unit) { room?.let { action(it) } }
