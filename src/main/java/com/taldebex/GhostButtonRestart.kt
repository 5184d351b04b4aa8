package com.taldebex

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-invokes the composable with its captured arguments on recomposition. */
class GhostButtonRestart(
    private val label: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val compact: Boolean,
    private val danger: Boolean,
    private val changed: Int,
    private val defaultMask: Int,
) : (Composer?, Int) -> Unit {
    /**
     * Same captured arguments as GoldButtonRestart, but they are passed to restartGhostButton.
     */
    override fun invoke(composer: Composer?, force: Int) {
        restartGhostButton(label, onClick, modifier, enabled, compact, danger, changed, defaultMask, composer, force)
    }

}
