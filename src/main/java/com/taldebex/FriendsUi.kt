package com.taldebex

import com.taldebex.core.online.Friend
import com.taldebex.core.online.Invite

/** What the Friends page shows: my code, the friends list, pending invites and a note. */
data class FriendsUi(
    val myCode: String? = null,
    val friends: List<Friend> = emptyList(),
    val invites: List<Invite> = emptyList(),
    val note: String? = null,
)
