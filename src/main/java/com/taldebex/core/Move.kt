package com.taldebex.core

import kotlinx.serialization.Serializable

/** One move inside a character card. */
@Serializable
data class Move(
    val name: String,
    val cmd: String,
    val type: String = "special",
    val note: String = ""
) {
    /** Any move whose type is not "special" counts as a super. */
    val isSuper: Boolean get() = type != "special"

    /** True when some ';'-separated part of the note matches [AIR] without mentioning "also" or "ground". */
    val airOnly: Boolean
        get() = note.split(';').any { AIR.containsMatchIn(it) && !it.contains("also") && !it.contains("ground") }

    /** Length of the first [SUPER_ART] group found in the note. Null if none given. */
    val superArt: Int?
        get() = SUPER_ART.find(note)?.groupValues?.get(1)?.length

    /** The part of the name after the last ": " separator. */
    val shortName: String get() = name.substringAfterLast(": ")
}
