package com.taldebex

import androidx.compose.ui.graphics.Color

/** Message tone and its colour. */
enum class Tone(val color: Color) { INFO(Palette.gold), GOOD(Palette.green), BAD(Palette.red) }
