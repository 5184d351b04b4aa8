package com.taldebex

import com.taldebex.core.Character

/** What (if anything) is on top of the match. */
sealed interface GameDialog {
    /**
     * Pause and Controls carry no data, so each is one shared instance with a readable toString
     * and equality.
     */
    data object Pause : GameDialog
    data object Controls : GameDialog

    /** The character editor, for the given character. */
    data class Editor(val character: Character) : GameDialog

    /** A match that cannot start, and why. */
    data class Error(val message: String, val title: String = "Can't start the game") : GameDialog

    /** The room choice for an online player. */
    data class Room(val first: Boolean = false) : GameDialog

    /** Online: pick a character for a player slot. */
    data class Roster(val slot: Int) : GameDialog

    data object LoadForEveryone : GameDialog
}
