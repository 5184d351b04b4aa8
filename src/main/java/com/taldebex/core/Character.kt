package com.taldebex.core

import kotlinx.serialization.Serializable

/** One playable character: its name, the team it belongs to and its move list. */
@Serializable
data class Character(
    val id: String,
    val name: String,
    val team: String = "Other",
    val moves: List<Move> = emptyList(),
)
