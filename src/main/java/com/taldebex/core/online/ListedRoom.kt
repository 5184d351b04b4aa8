package com.taldebex.core.online

/**
 * One room in a listing; [code] and [ownerName] may be null.
 */
data class ListedRoom(
    val code: String?,
    val set: String,
    val maxPlayers: Int,
    val ownerName: String?,
    val ownerIcon: Int,
    val members: Int,
    val open: Boolean,
)
