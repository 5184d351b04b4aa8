package com.taldebex.core

import kotlinx.serialization.Serializable

/** A game's character roster. */
@Serializable
data class Roster(
    val game: String,
    val characters: List<Character>,
) {
    /**
     * First match wins on a duplicate id; null when none matches.
     */
    fun character(id: String): Character? = characters.firstOrNull { it.id == id }

    /** Characters grouped by team, in roster order. */
    val teams: List<Pair<String, List<Character>>> get() = characters.groupBy { it.team }.toList()
}
