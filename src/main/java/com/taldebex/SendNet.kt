package com.taldebex

import com.taldebex.core.net.Room
import java.util.concurrent.Executors

/** The room's sends leave the main thread one after another, in the order they were asked. */
private val netSends = Executors.newSingleThreadExecutor { Thread(it, "room-send").apply { isDaemon = true } }

/** Run a netplay action on the current room, or do nothing without one. */
internal fun GameActivity.sendNet(action: (Room) -> Unit) { room?.let { r -> netSends.execute { runCatching { action(r) } } } }
