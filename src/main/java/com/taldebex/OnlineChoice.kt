package com.taldebex

import com.taldebex.core.Game

/** One room choice in the online list. */
data class OnlineChoice(
    val title: String,      // what the user sees in the list
    val hostName: String,   // the host's name
    val have: Boolean,
    val members: Int,
    val maxPlayers: Int,
    val open: Boolean,
    val game: Game? = null, // the arcade entry, when this choice maps to one
    val set: String? = null,
)
