package com.taldebex

import com.taldebex.core.Game

/** One hosted room: its title, host, player and watcher counts. */
public data class HostChoice(
    public val title: String,
    public val hostName: String,
    public val have: Boolean,
    public val players: Int = 1,
    public val maxPlayers: Int = 2,
    public val key: String = "",
    public val watchers: Int = 0,
    public val game: Game? = null,
    public val set: String? = null,
)
