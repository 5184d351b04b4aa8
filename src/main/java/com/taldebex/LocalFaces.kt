package com.taldebex

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap

/** Faces by character name, for composables. */
val LocalFaces = compositionLocalOf<Map<String, ImageBitmap>> { emptyMap() }
