/*
 * Blocks the player through the friends service and returns any thrown failure, else null.
 */
package com.taldebex

internal class BlockFriendError(
    private val activity: GameActivity,
    private val player: String,
) {
    operator fun invoke(): Throwable? =
        runCatching { Online.friends(activity).block(player) }.exceptionOrNull()
}
