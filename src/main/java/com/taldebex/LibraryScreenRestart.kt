package com.taldebex

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one library screen call, so the same call can be run again later with identical
 * values.
 */
class LibraryScreenRestart(
    private val ui: LibraryUi,
    private val key: String,
    private val onKey: (String) -> Unit,
    private val url: String,
    private val onUrl: (String) -> Unit,
    private val showUrl: Boolean,
    private val onConnect: () -> Unit,
    private val onShowUrl: () -> Unit,
    private val onBack: () -> Unit,
    private val onDownloadAll: () -> Unit,
    private val onRow: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onChangeKey: () -> Unit,
    private val done: Int,
    private val total: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored fields in declaration order. Composer and changed come from the caller on
     * each call, not from stored state.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = restartLibraryScreen(this.ui, this.key, this.onKey, this.url, this.onUrl, this.showUrl, this.onConnect, this.onShowUrl, this.onBack, this.onDownloadAll, this.onRow, this.onRetry, this.onChangeKey, this.done, this.total, composer, changed)
}
