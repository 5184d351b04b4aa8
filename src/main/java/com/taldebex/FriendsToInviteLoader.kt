/*
 * Fetches the friends list from the online service, or null if fetching throws.
 */
package com.taldebex

import com.taldebex.core.online.Friend

internal class FriendsToInviteLoader(private val activity: GameActivity) {
    operator fun invoke(): List<Friend>? =
        runCatching { Online.friends(activity).list() }.getOrNull()
}
