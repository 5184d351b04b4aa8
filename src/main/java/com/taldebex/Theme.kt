package com.taldebex

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

const val MAX_TEXT_SCALE = 1.3f

@Composable
fun TextScaleCap(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // At or below the cap, the existing density passes through untouched.
    if (density.fontScale <= MAX_TEXT_SCALE) {
        content()
    } else {
        // User set a larger system font size — cap it. Density is immutable,
        // so rebuild one with the clamped scale instead of trying to mutate it.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = density.density,
                fontScale = MAX_TEXT_SCALE
            ),
            content = content
        )
    }
}

@Composable
fun KofTheme(content: @Composable () -> Unit) {
    // The cap wraps the theme so every screen inside gets the clamped font scale.
    TextScaleCap {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = Palette.gold,
                onPrimary = onGold,
                background = Palette.bg,
                onBackground = Palette.text,
                surface = Palette.panel,
                onSurface = Palette.text,
                surfaceVariant = Palette.panel,
                error = Palette.red,
                outline = Palette.line
            ),
            content = content
        )
    }
}

/** Up to two uppercase initials from a name. */
fun initials(name: String): String {
    // Anything but letters, apostrophes and spaces becomes a split point, so "Jean-Luc" yields
    // "JL".
    val parts = name.replace(Regex("[^A-Za-z' ]"), " ")
        .split(Regex("\\s+")).filter { it.isNotEmpty() }
    val letters = parts.map { it.first() }
    return letters.joinToString("").take(2).uppercase()
}

/** A stable hue 0..359 from a name. */
fun nameHue(name: String): Float {
    var h = 0
    // Taking the modulo each step keeps h in 0..359, so it never overflows. For example, "ab"
    // gives 97, then (97*31+98)%360 = 225. An empty name gives 0.
    for (c in name) h = (h * 31 + c.code) % 360
    return h.toFloat()
}
