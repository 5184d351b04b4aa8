package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────
//  TOP HEADER
// ─────────────────────────────────────────────────────────────────────────


@Composable
private fun HeaderChip(text: String, gold: Boolean = false, dot: Color? = null, warn: Boolean = false, onClick: () -> Unit) {
    // One source is handed to both pressScale and clickable, so pressScale receives the press
    // interactions that clickable emits. remember keeps it across recompositions.
    val src = remember { MutableInteractionSource() }
    // When gold and warn are both true, gold wins for background and border.
    // RoundedCornerShape(50) is 50 percent of the height, giving a pill.
    Row(
        Modifier
            .pressScale(src)
            .height(44.dp)
            .clip(RoundedCornerShape(50))
            .background(if (gold) Palette.gold.copy(0.1f) else if (warn) Palette.red.copy(0.15f) else Palette.panel)
            .border(1.dp, if (gold) Palette.gold.copy(0.8f) else if (warn) Palette.red.copy(0.5f) else Palette.line, RoundedCornerShape(50))
            .clickable(interactionSource = src, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no dot, the label starts right at the padding.
        if (dot != null) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
        }
        // Only gold changes the label colour. The warn style shows only in the background and
        // border.
        Text(
            text.uppercase(), color = if (gold) Palette.gold else Palette.text,
            fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp
        )
    }
}
