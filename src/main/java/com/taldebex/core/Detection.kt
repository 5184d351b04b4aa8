package com.taldebex.core

data class Detection(
    val inRound: Boolean,
    val team: List<String?>,   // one character id per slot, null while that slot is unknown
    val teamRaw: List<Int>,
    val active: String?,
    val activeRaw: Int,
    val activeSlot: Int?,
    val facingLeft: Boolean,
    val x: Int,
    val otherX: Int,
    val superArt: Int? = null,
) {
    /**
     * True only when every slot has an id; an empty team counts as known.
     */
    val teamKnown get() = team.all { it != null }
}
