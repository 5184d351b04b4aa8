package com.taldebex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Slanted panel sheet with scrollable content.
 * [width] is the maximum width; below 760 dp of available width the sheet
 * uses a smaller slant and tighter outer padding.
 */
@Composable
internal fun BoxWithConstraintsScope.SheetFrameContent(width: Int, content: @Composable () -> Unit) {
    // This tests the parent's available width, not [width], so a 700 dp parent counts as narrow
    // whatever [width] is.
    val narrow = maxWidth < 760.dp
    val slant = if (narrow) 14.dp else 22.dp
    Box(
        modifier = Modifier
            .widthIn(max = width.dp)
            .padding(horizontal = if (narrow) 6.dp else 16.dp, vertical = 8.dp)
            .slantPanel(slant, slant, 0.96f),
    ) {
        // The scroll sits inside the slanted Box, so the panel shape stays put while content
        // scrolls. Inner padding is 36 dp when wide and 28 dp when narrow.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                // Keep content clear of the slanted edges.
                .padding(horizontal = slant + 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = { content() },
        )
    }
}
