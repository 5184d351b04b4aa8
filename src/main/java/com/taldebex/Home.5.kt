package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.Art
import com.taldebex.core.Game

@Composable
fun GameCard(
    game: Game,
    set: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    width: Dp = 210.dp,
    selected: Boolean = false,
) {
    // Remembered so the clickable, pressScale and lit() all watch the same press state across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    // The card is outlined when selected or when its interaction source lights it.
    val outlined = selected || interaction.lit()

    // indication is null, so there is no ripple; press feedback comes only from pressScale and the
    // gold outline.
    Column(
        modifier = Modifier
            .width(width)
            .pressScale(interaction)
            .clip(RoundedCornerShape(20.dp))
            .combinedClickable(
                interactionSource = interaction, indication = null,
                onClick = onClick, onLongClick = onLongClick,
            ),
    ) {
        // The outer border spans the full card, then the 5dp inset puts the art inside it. The
        // inner 15dp corners are 20dp minus 5dp, so both outlines stay concentric. At the default
        // 210dp width, the 4:3 box is 157.5dp tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .border(
                    2.5.dp,
                    if (outlined) Palette.gold else Color.Transparent,
                    RoundedCornerShape(20.dp),
                )
                .padding(5.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(Palette.panel)
                .border(1.dp, Color.White.copy(alpha = .10f), RoundedCornerShape(15.dp)),
        ) {
            // Art is greyed when no set is given.
            ArtImage(
                game = game, set = set, kind = Art.TITLE,
                grey = set == null,
                modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
            )
            if (set == null) PictureTag("Add ROM", Palette.red, Modifier.align(Alignment.TopStart).padding(8.dp))
        }
        Column(Modifier.padding(start = 6.dp, end = 6.dp, bottom = 4.dp)) {
            Text(
                game.title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                color = if (outlined) Palette.gold else Palette.text, maxLines = 1,
                overflow = TextOverflow.Ellipsis, fontStyle = FontStyle.Italic,
            )
            // A game subtitle always wins; otherwise the text reports whether a set is present.
            Text(
                game.subtitle ?: (if (set != null) "Ready to play" else "Not on this phone"),
                fontSize = 12.sp, color = Palette.muted, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
