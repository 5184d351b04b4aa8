/*
 * Carries one room's details as immutable values, compared field by field as a data class.
 */
package com.taldebex.core.online

/**
 * Callers that omit open or relayOnly get false for each.
 */
data class RoomInfo(
    val code: String,
    val gameSet: String,
    val rom: Long,
    val bios: Long,
    val maxPlayers: Int,
    val owner: String,
    val ownerName: String?,
    val memberCount: Int,
    /** Whether the room is listed. */
    val open: Boolean = false,
    val relayOnly: Boolean = false,
)
