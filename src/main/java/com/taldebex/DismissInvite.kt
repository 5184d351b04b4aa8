package com.taldebex

import android.content.Context
import com.taldebex.core.online.Invite

/** Declines [invite] at the friend server; a failure is ignored. */
suspend fun dismissInvite(context: Context, invite: Invite) {
    // runCatching catches every Throwable, cancellation included, so nothing reaches the caller.
    runCatching { Online.friends(context).dismiss(invite.id) }
}
