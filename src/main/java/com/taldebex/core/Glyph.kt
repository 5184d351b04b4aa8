package com.taldebex.core

/**
 * hold may be null; each entry in heads is its own list of points.
 */
data class Glyph(
    val line: List<Pt>,
    val heads: List<List<Pt>>,
    val hold: Pt?,
)
