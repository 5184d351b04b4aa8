package com.taldebex.core

/**
 * The aiSeats default reads neoGeo, so neoGeo must stay declared before aiSeats; non-Neo Geo games
 * default to null aiSeats.
 */
data class Game(
    val id: String,
    val series: String,
    val title: String,
    val sets: List<String>,
    val layout: Layout,
    val option: String? = null,
    val buttons: Map<Char, String> = emptyMap(),
    val power: Move? = null,
    val extraMoves: List<Move> = emptyList(),
    val moves: List<Move> = emptyList(),
    /** The roster name that detectSpec, portraitSpec and loadRoster key on. */
    val roster: String? = null,
    val teamSize: Int = 0,
    val autofire: Key? = null,
    val art: String? = null,
    /** Versus fighting: the HUD shows a block button. */
    val versus: Boolean = false,
    /** Run while the stick is pushed far sideways. */
    val stickRun: Boolean = false,
    val neoGeo: Boolean = true,
    val players: Int = 2,
    val padMap: PadMap = PadMap.NEO_GEO,
    val aiSeats: SeatStatus? = if (neoGeo) NEO_GEO_SEATS else null,
    /** DIP switch overrides. */
    val dipOverrides: Map<String, String> = emptyMap(),
    val autofireButton: Char? = null,
) {
    /** Title followed by the subtitle, if any. */
    val fullTitle: String
        get() = listOfNotNull(title, option).joinToString(" ")

    /**
     * Labeled letters come back in A–F order, so labels {E, A, C} give [A, C, E]; fighter layouts
     * without CAPCOM_6 always get A–D.
     */
    val faceButtons: List<Char>
        get() = if (buttons.isNotEmpty() && (layout != Layout.FIGHTER || padMap == PadMap.CAPCOM_6))
            BUTTONS.filter { it in buttons }.toList()
        else BUTTONS.take(4).toList()

    /**
     * Maps the DIP switch overrides to FBNeo core option keys for the given set.
     */
    fun coreOptions(set: String): Map<String, String> {
        // Values pass through unchanged; dip "x" on set "s" becomes "fbneo-dipswitch-s-x".
        return dipOverrides.mapKeys { (k, _) -> "fbneo-dipswitch-$set-$k" }
    }
}
