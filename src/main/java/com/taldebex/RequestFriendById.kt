package com.taldebex

import com.taldebex.core.online.Asked

/**
 * Sends a friend request to the player with the given ID; any failure is
 * captured in the returned result.
 */
internal class RequestFriendById(
    private val activity: GameActivity,
    private val player: String,
) {

    /**
     * Any throw from the friends lookup or request comes back as a failed Result instead of
     * propagating.
     */
    operator fun invoke(): Result<Asked> = runCatching {
        Online.friends(activity).requestById(player)
    }
}
