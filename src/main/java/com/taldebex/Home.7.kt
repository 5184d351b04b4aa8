package com.taldebex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.taldebex.core.Art
import com.taldebex.core.Game
import com.taldebex.core.Layout
import com.taldebex.core.artFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Replaces art loading by file name, when provided (e.g. in tests or previews). */
val LocalArtOverride: ProvidableCompositionLocal<((String) -> ImageBitmap?)?> = staticCompositionLocalOf { null }

/**
 * A saturation of 0 gives greyscale. It is built once and shared by every call.
 */
private val GREY = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

/**
 * The game's artwork of [kind] over a gradient tinted by its layout. [label] draws the title
 * behind the picture; [grey] desaturates and dims it.
 */
@Composable
fun ArtImage(game: Game, set: String?, kind: Art, modifier: Modifier, contentScale: ContentScale,
             label: Boolean = true, grey: Boolean = false) {
    val g = if (grey) GREY else null
    // This `when` has no else branch, so every new Layout needs a tint here.
    val tint = when (game.layout) {
        Layout.FIGHTER -> Palette.red; Layout.SHOOTER -> Palette.green; Layout.BRAWLER -> Palette.blue
    }
    Box(
        modifier.background(Brush.linearGradient(listOf(tint.copy(0.45f), Palette.panel))),
        contentAlignment = Alignment.Center
    ) {
        if (label) {
            // The title is drawn before the picture, so it shows only where there is no image or
            // the image is transparent.
            Text(game.title, color = Color.White.copy(0.35f), fontSize = 20.sp, fontWeight = FontWeight.Black,
                 fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
        }
        // The file this kind prefers, then whatever else exists (so a missing snap shows the thumbnail)
        val files = listOfNotNull(artFile(game, kind, set), artFile(game, kind)).distinct()
        // Resolve the bitmap: an override wins; otherwise start from the cache and load on
        // [Dispatchers.IO] when nothing is cached yet.
        val override = LocalArtOverride.current
        val context = LocalContext.current
        val image: ImageBitmap? = when {
            files.isEmpty() -> null
            // When an override is provided, nothing loads from disk. If the override returns null
            // for every file, only the gradient and label remain.
            override != null -> files.firstNotNullOfOrNull { override(it) }
            LocalInspectionMode.current -> null   // never decode in a preview
            else -> key(files) {
                val cached = files.firstNotNullOfOrNull { GameArt.cached(it) }
                // produceState is given no keys, so it runs once per key(files) block. A different
                // file list starts a fresh block and a fresh load instead of keeping the old
                // picture.
                produceState<ImageBitmap?>(initialValue = cached) {
                    // On a cache hit the IO load is skipped. On a miss, the first file that loads
                    // wins.
                    if (value == null) value = withContext(Dispatchers.IO) {
                        files.firstNotNullOfOrNull { GameArt.load(it, context) }
                    }
                }.value
            }
        }
        if (image != null) {
            Image(image, null, Modifier.matchParentSize(), contentScale = contentScale, colorFilter = g,
                filterQuality = FilterQuality.None)   // pixel art: nearest neighbour
        }
        // The overlay is drawn last, so it dims the picture and the label alike.
        if (grey) Box(Modifier.matchParentSize().background(Color.Black.copy(0.35f)))
    }
}
