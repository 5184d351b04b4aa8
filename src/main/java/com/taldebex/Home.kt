package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.Game
import com.taldebex.core.GAMES

/** Optional artwork lookup that maps a string key to a bitmap; null unless provided. */
internal val LocalArtOverride: ProvidableCompositionLocal<((String) -> ImageBitmap?)?> =
    staticCompositionLocalOf { null }

/** Fully desaturating (greyscale) colour filter. */
private val GREY = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(0f) },
)

/**
 * Home: a hero banner, the action chips, a setup helper while setup is incomplete, and the game
 * cards grouped into one horizontal row per series.
 */
@Composable
fun HomeScreen(
    ui: HomeUi,
    onTwoPlayer: () -> Unit,
    onLibrary: () -> Unit,
    onBios: () -> Unit,
    onHero: () -> Unit,
    onGame: (Game) -> Unit,
    onLongGame: (Game) -> Unit,
    onProfile: () -> Unit = {},
) = BoxWithConstraints(Modifier.fillMaxSize().background(Palette.bg)) {
    // Strictly wider than tall; a square window is laid out as portrait.
    val landscape = maxWidth > maxHeight
    // Example for portrait: 400 dp wide gives (400 − 40) / 2.25 = 160 dp cards; 300 dp gives about
    // 116 dp, clamped up to 144 dp.
    val portraitW = maxWidth
    // Hero takes 60% of the height in landscape; portrait uses 46%, clamped to 320–460 dp.
    val heroH = if (landscape) maxHeight * 0.60f else (maxHeight * 0.46f).coerceIn(320.dp, 460.dp)
    // Horizontal safe-drawing insets only.
    val sides = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
    // One chip set, placed on the hero in landscape or in its own row in portrait; the BIOS chip
    // warns while no BIOS is present.
    val chips: @Composable () -> Unit = {
        HeaderChip("LIBRARY", gold = true, dot = null, warn = false, onClick = onLibrary)
        HeaderChip("2 PLAYER", gold = false, dot = null, warn = false, onClick = onTwoPlayer)
        HeaderChip("BIOS", gold = false, dot = null, warn = !ui.hasBios, onClick = onBios)
    }
    // The hero + content scroll together as one page; the hero just isn't padded to the safe area.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Landscape: chips sit ON the banner. Portrait: chips get their own row below the hero.
        Hero(ui, heroH, landscape, onHero, onProfile = onProfile, chips = chips.takeIf { landscape })
        // Insets pad only the content below the hero, so the banner still spans the full width.
        Column(Modifier.windowInsetsPadding(sides)) {
            // The chip row scrolls sideways so narrow screens don't clip the chips.
            if (!landscape) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) { chips() }
            }
            // Setup helper — only while a step is outstanding (no BIOS or no ROM), never once done.
            if (!ui.hasBios || ui.sets.values.none { it != null }) {
                // The second argument is true once at least one game set is present.
                SetupCard(
                    ui.hasBios, ui.sets.values.any { it != null }, onBios, onLibrary,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp).widthIn(max = 560.dp),
                )
            }
            // Card width: fixed in landscape; in portrait about 2.25 cards across, clamped.
            val cardW = if (landscape) 232.dp else ((portraitW - 40.dp) / 2.25f).coerceIn(144.dp, 220.dp)

            // groupBy keeps first-seen order, so rows and the cards within them follow the order
            // of GAMES.
            GAMES.groupBy { it.series }.forEach { (series, list) ->
                Text(
                    series,
                    // Larger gap above the title than below it, tying it to its own row.
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp),
                    color = Palette.text,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                    fontSize = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are the game ids so scroll position and item state follow the game
                    // rather than its index; ids must be unique within a series, or LazyRow throws
                    // on the duplicate key.
                    items(list.size, key = { list[it].id }) { i ->
                        val g = list[i]
                        // A game counts as ready only when its id maps to a non-null entry; a
                        // missing key and a null value both read as not ready.
                        val ready = ui.sets[g.id] != null
                        Column(
                            Modifier.width(cardW)
                                .combinedClickable(onClick = { onGame(g) }, onLongClick = { onLongGame(g) }),
                        ) {
                            // Titles of games that aren't ready are drawn muted.
                            Text(
                                g.title,
                                color = if (ready) Palette.text else Palette.muted,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // Last item of the scrolling page, so it alone is padded clear of the navigation bar.
            Text("ROMs are copied into this app's private storage. Long-press a game to remove it. Game pictures: libretro thumbnails.",
                Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 24.dp), color = Palette.muted.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}
