package com.taldebex.core

/**
 * The per-game definition of how to detect fighters in RAM: where to scan, the player-block
 * layout, the team table, the roster ids, and the optional per-game capabilities (alternate form,
 * super-art, point) that some games have and most don't. Fields with defaults may be omitted.
 */
class DetectSpec(
    val memoryBase: Int = 0x100000,
    val swap: Int = 1,
    val windows: List<Pair<Int, Int>> = listOf(Ram.START to Ram.LENGTH),
    val player: Int = 0x108100,
    val playerStride: Int = 0x200,

    val character: Int = 0x71,
    val x: Int = 0x18,
    val y: Int = 0x20,
    val facing: ((Ram, Int) -> Boolean)? = { ram, base -> (ram.byte(base + 0x31) and 0x01) == 0 },

    val team: List<Int>,
    val teamStride: Int,
    val teamMask: Int = 0xFF,

    val inRound: (Ram) -> Boolean,

    /** Roster ids, looked up by the active character byte. */
    val ids: List<String?>,

    // ── optional: per-game capabilities ──
    /** roster id → the roster id of an alternate form that swaps into that slot in-round. Empty = none. */
    val alternates: Map<String, String> = emptyMap(),
    /** Player-object flags byte carrying the alternate-active bit. */
    val alternateFlags: Int? = null,
    /** Whether a player's alternate form is active. */
    val activeAlternate: ((Ram, Int) -> Boolean)? = null,
    /** Super-art slot byte. */
    val superArt: Int? = null,
    /** A player's effective base animation, for games where it can be overridden. */
    val pointBase: ((Ram, Int) -> Int)? = null,
)
