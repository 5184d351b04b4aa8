/*
 * Captures a gold button's label, click action, modifier, flags and bitmasks once, then hands them
 * to restartGoldButton on each invocation.
 */
package com.taldebex

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-invokes the composable with its captured arguments on recomposition. */
class GoldButtonRestart(
    private val label: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val compact: Boolean,
    private val emphasized: Boolean,
    private val changed: Int,
    private val defaultMask: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, force: Int) {
        // In restartGhostButton, danger fills the slot that emphasized fills here.
        restartGoldButton(label, onClick, modifier, enabled, compact, emphasized, changed, defaultMask, composer, force)
    }

}
