/*
 * Turns each RomCheck outcome into a user-facing message, naming the set and, for incomplete zips,
 * the missing files; also holds two shared constants.
 */
package com.taldebex

import com.taldebex.core.RomCheck
import com.taldebex.core.describe
import com.taldebex.core.gameForSet

const val DEFAULT_OPACITY = 0.46f
const val LAYOUT_VERSION  = 3

/** Plain-English result of looking at a transferred zip, for the import status fields. */
fun RomCheck.message(): String = when (this) {
    is RomCheck.Game -> {
        val g = gameForSet(set.name)
        // Uses the matched game's title when gameForSet finds one, otherwise the set's own title.
        val title = g?.title ?: set.title
        val parent = if (parentNeeded) " It also uses your ${set.parent}.zip, so keep that one." else ""
        "Added $title: ${set.title}.$parent"
    }
    RomCheck.Bios -> "Neo Geo BIOS added."
    is RomCheck.Incomplete -> {
        // Bullets at most six missing files; with nine missing, six are listed, then "and 3 more".
        val list = missing.take(6).joinToString("\n") { "• ${describe(it)}" } +
            if (missing.size > 6) "\n• and ${missing.size - 6} more" else ""
        "This is ${set.title}, but it's missing ${missing.size} file${if (missing.size == 1) "" else "s"} " +
            "the emulator needs:\n$list\n\nIt's from an older or different ROM set. " +
            "You need a copy made for current FBNeo."
    }
    RomCheck.Unknown -> "This zip isn't one of the app's games or the Neo Geo BIOS."
}
