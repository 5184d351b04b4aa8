package com.taldebex.core.net

import kotlinx.serialization.Serializable

/**
 * A takeover: the session and its new owner.
 */
@Serializable
data class Takeover(
    val session: Int,
    val owner: Int,
)
