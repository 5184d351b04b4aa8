/*
 * Holds the app's fixed Compose colors in one shared object so screens use named colors, not raw
 * hex.
 */
package com.taldebex

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
object Palette {
    /**
     * Each value is ARGB; the leading FF alpha makes every color here fully opaque.
     */
    val bg = Color(0xFF0B0B12)
    val panel = Color(0xFF171724)
    val line = Color(0xFF2C2C40)
    val text = Color(0xFFF1F0F7)
    val muted = Color(0xFF9A98B0)
    val gold = Color(0xFFE8B21A)
    val red = Color(0xFFE5484D)
    val green = Color(0xFF30A46C)
    val blue = Color(0xFF3E8ED0)
}
