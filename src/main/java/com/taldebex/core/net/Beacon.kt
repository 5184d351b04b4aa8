package com.taldebex.core.net

import kotlinx.serialization.Serializable

/** The LAN match beacon, sent as JSON. Fields after [tcpPort] have defaults so shorter beacons
 *  still decode. */
@Serializable
data class Beacon(
    val protocol: Int,      // checked by the listener against the protocol version
    val name: String,       // server name
    val set: String,
    val title: String,
    val rom: Long,          // rom fingerprint
    val tcpPort: Int,       // the game's net port
    val players: Int = 1,
    val maxPlayers: Int = 2,
    val key: String = "",
    val watchers: Int = 0,
    val session: Int = 0,
    val owner: Int = -1,
    val live: Int = 0,
)
