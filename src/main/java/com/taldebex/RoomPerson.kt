/*
 * Immutable value for one seated person; every field except name and seat has a default, with id
 * defaulting to -1.
 */
package com.taldebex

data class RoomPerson(
    val name: String,
    val seat: Int,
    val you: Boolean = false,
    val host: Boolean = false,
    val away: Boolean = false,
    val holdEnds: Long = 0,
    val line: Int = 0,
    val id: Int = -1,
    val voiceMuted: Boolean = false,
)
