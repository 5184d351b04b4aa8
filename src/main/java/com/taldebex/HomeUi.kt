package com.taldebex

import com.taldebex.core.Game

/** Everything the home screen shows. */
data class HomeUi(
    val hasBios: Boolean,
    val sets: Map<String, String?>,
    val hero: Game,
    val heroLabel: String,
    val heroAction: String,
    val heroTitle: String? = null,
    val heroText: String? = null,
    val profileName: String? = null,
    val profileIcon: Int? = null,
)
