package com.taldebex.core.net

import kotlinx.serialization.Serializable

// Who is muted and whether watchers hear the mix.
@Serializable
data class VoiceRules(
    val muted: List<Int> = emptyList(),
    val watchersListen: Boolean = false,
)
