package com.taldebex.core.net

import kotlinx.serialization.Serializable

/**
 * Roster snapshot: an [epoch] counter, the [owner] and the seated [members].
 */
@Serializable
data class Seating(val epoch: Int, val owner: Int, val members: List<Member>)
