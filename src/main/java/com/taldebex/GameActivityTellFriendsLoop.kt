package com.taldebex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Reports presence once a minute; the room key is shared only while the room is online.
class GameActivityTellFriendsLoop(private val activity: GameActivity) { suspend fun run(scope: CoroutineScope) { while (scope.isActive) { val code = activity.room?.takeIf { it.internet != null }?.key; withContext(Dispatchers.IO) { GameActivityTellFriendsPresence(activity, code)() }; delay(60_000) } } }
