/*
 * Lays out the ready games as a grid of host cards sized to the scope's maximum width. Width
 * thresholds set the column count, and the remaining width is split evenly among the cards. Each
 * chunk of entries becomes one row. Clicking a card passes its whole pair to onPick.
 */
package com.taldebex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldebex.core.Game

import kotlin.Pair

class PickGameContent(
    private val ready: List<Pair<Game, String>>,
    private val onPick: (Pair<Game, String>) -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable override fun invoke(scope: BoxWithConstraintsScope) {
        val maxWidth = scope.maxWidth
        // Grid column count follows the available width
        val columns = when {
            maxWidth > 820.dp -> 3
            maxWidth > 560.dp -> 2
            else -> 1
        }
        val gap = 12.dp
        // Example: at 700dp there are 2 columns, so each card is (700 − 12) / 2 = 344dp wide.
        val cardW = (maxWidth - gap * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // The last chunk may be shorter, so its cards keep the same width and sit at the start
            // of the row.
            for (row in ready.chunked(columns)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (pick in row) {
                        HostCard(pick.first, pick.second, Modifier.width(cardW)) { onPick(pick) }
                    }
                }
            }
        }
    }
}
