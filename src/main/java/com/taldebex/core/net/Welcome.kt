/*
 * Defines a serializable record of an accepted flag plus session, player, watcher and owner
 * address fields.
 */
package com.taldebex.core.net

import kotlinx.serialization.Serializable

/**
 * Only accepted lacks a default, so decoding requires it while other missing keys take their
 * defaults.
 */
@Serializable
data class Welcome(
    val accepted: Boolean,
    val reason: String = "",
    val name: String = "",
    val delay: Int = 1,
    val udpPort: Int = 0,
    val session: Int = 0,
    val set: String = "",
    val title: String = "",
    val rom: Long = 0,
    val id: Int = 1,
    val maxPlayers: Int = 2,
    val owner: Int = 0,
    val key: String = "",
    val players: Int = 0,
    val watchers: Int = 0,
    val live: Int = 0,
    val ownerHost: String = "",
    val ownerPort: Int = 0,
)
