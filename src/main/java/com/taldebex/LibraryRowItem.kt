/*
 * Draws one library row as a card, passing busy state along and turning a tap into onDownload with
 * that row's file.
 */
package com.taldebex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class LibraryRowItem(
    private val ui: LibraryUi,
    private val onDownload: (String) -> Unit,
) {
    @Composable
    fun Content(row: LibraryRowUi, m: Modifier) {
        // Rebuilt when row or onDownload changes.
        val onDownloadClick = remember(onDownload, row) { { onDownload(row.file) } }
        LibraryCard(row, ui.busy, m, onDownloadClick)
    }
}
