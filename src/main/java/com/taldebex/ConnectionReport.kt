package com.taldebex

import com.taldebex.core.online.OnlineRooms

/**
 * A plain report of how this device is talking to an online room: the open ways
 * to each of the other players with their round-trip times, and the room's ping
 * when there is one.
 *
 * @return the report, or null when the game is not playing an online room.
 */
internal suspend fun GameActivity.connectionReport(): String? {
    val online = Netplay.online ?: return null
    // Each way reads "who kind 40 ms"; the time part is dropped when unknown.
    val paths = online.transport.paths()
        .map { (who, p) -> "$who ${p.kind}${p.rttMs?.let { " ${it} ms" } ?: ""}" }
        .joinToString(", ")
    // Empty when there is no room or no ping.
    val ping = room?.pingMs?.let { "; ping $it ms" } ?: ""
    return "Online room ${OnlineRooms.pretty(online.code)}; ways to the others: ${paths.ifEmpty { "none open" }}$ping"
}
