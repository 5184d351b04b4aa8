package com.taldebex

import com.taldebex.core.Game

/** Everything the home screen shows. */
public data class HomeUi(
    public val hasBios: Boolean,
    public val sets: Map<String, String?>,
    public val hero: Game,
    public val heroLabel: String,
    public val heroAction: String,
    public val heroTitle: String? = null,
    public val heroText: String? = null,
    public val profileName: String? = null,
    public val profileIcon: Int? = null,
)
