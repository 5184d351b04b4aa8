/*
 * Describes one room as listed, with its game set, capacity, owner and membership.
 */
package com.taldebex.core.online

data class ListedRoom(
    val code: String?,
    val gameSet: String,
    val maxPlayers: Int,
    val ownerName: String?,
    val ownerIcon: Int,
    val memberCount: Int,
    val open: Boolean,
)
