package com.taldebex.core.net

import kotlinx.serialization.Serializable

/** One member of a room, as sent over the wire. */
@Serializable
data class Member(
    val id: Int,
    val name: String,
    val host: String,
    val udpPort: Int,
    val tcpPort: Int,
    val seat: Int = -1,
    val device: String = "",
    val away: Boolean = false,
    val holdLeft: Int = 0,
    val line: Int = 0,
)
