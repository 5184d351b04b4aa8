/*
 * Sets whether an online room is open, returning any thrown exception as a failed Result.
 */
package com.taldebex

import com.taldebex.core.online.OnlineRoom

internal suspend fun setRoomOpen(room: OnlineRoom, open: Boolean): Result<Unit> =
    runCatching { room.open = open }
