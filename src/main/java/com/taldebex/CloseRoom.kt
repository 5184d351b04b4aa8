package com.taldebex

import com.taldebex.core.net.Room
import com.taldebex.core.online.OnlineRoom

/** Closes the internet room if there is one, otherwise the local room. */
fun closeRoom(internet: OnlineRoom?, room: Room) = if (internet != null) internet.close() else room.close()
