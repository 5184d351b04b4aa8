package com.taldebex.core

/**
 * The seats default reads neoGeo, so neoGeo must stay declared before seats; non-Neo Geo games
 * default to null seats.
 */
data class Game(
    val id: String,
    val series: String,
    val title: String,
    val sets: List<String>,
    val layout: Layout,
    val subtitle: String? = null,
    val labels: Map<Char, String> = emptyMap(),
    val power: Move? = null,
    val system: List<Move> = emptyList(),
    val moves: List<Move> = emptyList(),
    val roster: String? = null,
    val team: Int = 0,
    val rapid: Key? = null,
    val art: String? = null,
    val block: Boolean = false,
    val run: Boolean = false,
    val neoGeo: Boolean = true,
    val players: Int = 2,
    val pad: PadMap = PadMap.NEO_GEO,
    val seats: SeatStatus? = if (neoGeo) NEO_GEO_SEATS else null,
    /** DIP switch overrides. */
    val dips: Map<String, String> = emptyMap(),
    val startWith: Char? = null,
) {
    /** Title followed by the subtitle, if any. */
    val fullTitle: String
        get() = listOfNotNull(title, subtitle).joinToString(" ")

    /**
     * Labeled letters come back in A–F order, so labels {E, A, C} give [A, C, E]; fighter layouts
     * without CAPCOM_6 always get A–D.
     */
    val faceButtons: List<Char>
        get() = if (labels.isNotEmpty() && (layout != Layout.FIGHTER || pad == PadMap.CAPCOM_6))
            "ABCDEF".filter { it in labels }.toList()
        else "ABCDEF".take(4).toList()

    /**
     * Maps the DIP switch overrides to FBNeo core option keys for the given set.
     */
    fun coreOptions(set: String): Map<String, String> {
        // Values pass through unchanged; dip "x" on set "s" becomes "fbneo-dipswitch-s-x".
        return dips.mapKeys { (k, _) -> "fbneo-dipswitch-$set-$k" }
    }
}
