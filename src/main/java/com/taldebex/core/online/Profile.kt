package com.taldebex.core.online

import kotlinx.serialization.Serializable

/**
 * A player profile.
 */
@Serializable
data class Profile(
    val name: String,
    val icon: Int,
    val friendCode: String? = null,
    val pending: Boolean = true,
    val savedFor: String? = null,
)
