package com.taldebex.core

/**
 * A dumped ZIP next to what the database records about it.
 */
sealed interface RomCheck {
    /** The files the database proved, and whether there is a parent to fetch. */
    data class Game(val set: RomSet, val parentNeeded: Boolean) : RomCheck

    /** Something named, missing or not right: exactly what. */
    data class Incomplete(
        val set: RomSet,
        val missing: List<RomFile>,
        val wrongBios: List<RomFile> = emptyList(),
    ) : RomCheck

    /** A BIOS ZIP rather than a game. */
    data object Bios : RomCheck

    /** A name not in the database. */
    data object Unknown : RomCheck
}
