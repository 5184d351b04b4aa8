package com.taldebex

import android.content.Context
import com.taldebex.core.online.FriendServer

/**
 * Run a friend-server [call] and come back with its message together with the
 * friend list's new state, as one [Result].
 */
suspend fun friendCall(
    context: Context,
    call: FriendServer.() -> String,
): Result<Pair<String, FriendsUi>> = runCatching {
    val server = Online.friends(context)
    val report = server.call()
    // The lists are fetched after the call, so they show its effect; any failure becomes a failed
    // Result.
    report to FriendsUi(
        myCode = Online.account(context).profile()?.friendCode,
        friends = server.list(),
        invites = server.invites(),
    )
}
