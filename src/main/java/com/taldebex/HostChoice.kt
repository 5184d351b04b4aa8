package com.taldebex

import com.taldebex.core.Game

/** One hosted room: its title, host, player and watcher counts. */
data class HostChoice(
    val title: String,
    val hostName: String,
    val have: Boolean,
    val players: Int = 1,
    val maxPlayers: Int = 2,
    val key: String = "",
    val watchers: Int = 0,
    val game: Game? = null,
    val set: String? = null,
)
