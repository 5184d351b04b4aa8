package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Profile button, drawn either as a round icon alone or as an icon with the name.
@Composable
private fun ProfileChip(
    name: String?,
    icon: Int?,
    onClick: () -> Unit,
    iconOnly: Boolean = false,
) {
    // The same interaction source feeds pressScale and clickable, so the scale follows the presses
    // that drive the indication; remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // In both branches clip comes before clickable, so the press indication stays inside the round
    // or pill shape.
    if (iconOnly) {
        // Circular chip with no text.
        ProfileIcon(
            resId = icon ?: 0,
            sizeDp = 44.dp,
            modifier = Modifier
                .pressScale(interaction)
                .clip(CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = LocalIndication.current,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = false) {
                    // A name of "Max" reads as "Profile: Max"; a null name reads as just
                    // "Profile".
                    contentDescription = "Profile${name?.let { ": $it" } ?: ""}"
                    // The role is set here because this chip has no text for accessibility
                    // services to read.
                    role = Role.Button
                },
        )
        // Returning here keeps the wide chip from also being drawn.
        return
    }
    // Wide chip with the avatar and the name.
    Row(
        Modifier
            .pressScale(interaction)
            .height(44.dp)
            .clip(RoundedCornerShape(50))
            .background(Palette.bg.copy(alpha = 0.6f))
            .border(1.dp, Palette.line, RoundedCornerShape(50))
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(start = 6.dp, end = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon is passed on as resource id 0, as in the round chip.
        ProfileIcon(
            resId = icon ?: 0,
            sizeDp = 32.dp,
        )
        Spacer(Modifier.width(8.dp))
        // Cap the name width so long names don't widen the chip.
        Text(
            text = name ?: "PROFILE",
            color = Palette.text,
            fontWeight = FontWeight.Black,
            fontSize = 12.sp,
            letterSpacing = if (name == null) 1.sp else 0.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 96.dp),
        )
    }
}
