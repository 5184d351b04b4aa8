package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.Art
import com.taldebex.core.Game

/**
 * Full-width banner of the given height, with art, scrims, header row and bottom-anchored text.
 */
@Composable
private fun Hero(
    ui: HomeUi, height: Dp, landscape: Boolean,
    onClick: () -> Unit,
    chips: (@Composable () -> Unit)?,
    onProfile: () -> Unit
) {
    val game = ui.hero
    val action = ui.heroAction
    // The whole banner and the action button share onClick, so tapping anywhere does the same as
    // the button.
    Box(Modifier.fillMaxWidth().height(height).clickable(onClick = onClick)) {
        // hero art
        ArtImage(game, ui.sets[game.id],
            Art.SNAP, Modifier.matchParentSize(), ContentScale.Crop, false)
        // scrim: dark at the top and bottom, clear in the middle
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0f to Palette.bg.copy(alpha = 0.92f),
            0.14f to Palette.bg.copy(alpha = 0.65f),
            0.30f to Color.Transparent,
            0.42f to Color.Transparent,
            0.62f to Palette.bg.copy(alpha = 0.55f),
            0.85f to Palette.bg.copy(alpha = 0.92f),
            1f to Palette.bg)))
        // darken the left side behind the text
        Box(Modifier.matchParentSize().background(Brush.horizontalGradient(
            0f to Palette.bg.copy(alpha = 0.7f), 0.75f to Color.Transparent)))
        // brand lockup, chips and profile chip along the top
        val safe = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        // The top row pads for the horizontal and top insets. The bottom column pads only
        // horizontally.
        Row(
            Modifier.windowInsetsPadding(safe).fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
            Arrangement.Start, Alignment.CenterVertically
        ) {
            Text("90s KID ", color = Palette.text, fontSize = 26.sp,
                fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            Text("ARCADE", color = Palette.gold, fontSize = 26.sp,
                fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            // Pushes the chips and profile chip to the end of the row.
            Spacer(Modifier.weight(1f))
            // With no chips, the 8dp gap before the profile chip is dropped too.
            if (chips != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) { chips() }
                Spacer(Modifier.width(8.dp))
            }
            // The profile name is passed only in landscape and is null in portrait. The last
            // argument is the inverse of landscape.
            ProfileChip(if (landscape) ui.profileName else null, ui.profileIcon, onProfile, !landscape)
        }
        // title, subtitle and action button, anchored to the bottom
        Column(Modifier.align(Alignment.BottomStart)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .fillMaxWidth(if (landscape) 0.60f else 1f)
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            Arrangement.Top, Alignment.Start) {
            Kicker(ui.heroLabel)
            Spacer(Modifier.height(2.dp))
            val name = ui.heroTitle ?: game.title
            // custom hero titles render smaller than game titles
            val titleSize = when {
                ui.heroTitle != null -> 32
                landscape -> 46
                else -> 40
            }
            Text(name, color = Palette.text, fontSize = titleSize.sp, fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black, lineHeight = (titleSize + 2).sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.7f), blurRadius = 16f)))
            // Falls back from heroText to the game's subtitle and then to its series.
            Text(ui.heroText ?: game.subtitle ?: game.series, color = Palette.text.copy(alpha = 0.8f),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.7f), blurRadius = 10f)))
            Spacer(Modifier.height(16.dp))
            // Only the exact, case-sensitive labels "Play" and "Continue" get the emphasized
            // style. Any other action text renders as a plain button.
            GoldButton(action, onClick, emphasized = (action == "Play" || action == "Continue"))
        }
    }
}
