package com.taldebex

import android.content.Context
import com.taldebex.core.online.FriendServer
import kotlin.jvm.internal.Ref

/**
 * The friend list as one [Result]: the account's code, the friends and the
 * pending invites.
 *
 * Presence is announced first when the last announcement, kept in
 * [presenceAt], is more than a minute old.
 */
suspend fun friendsSnapshot(
    presenceAt: Ref.LongRef,
    server: FriendServer,
    context: Context,
): Result<FriendsUi> = runCatching {
    // A stored 0 makes the first call announce. Example: last announced at 10_000 ms, now 75_000
    // ms, and 65_000 > 60_000, so it announces.
    if (System.currentTimeMillis() - presenceAt.element > 60_000L) {
        server.presence(null, null)
        // This is stamped only after presence returns, so a failed announcement is tried again on
        // the next snapshot.
        presenceAt.element = System.currentTimeMillis()
    }
    FriendsUi(
        myCode = Online.account(context).profile()?.friendCode,
        friends = server.list(),
        invites = server.invites(),
    )
}
