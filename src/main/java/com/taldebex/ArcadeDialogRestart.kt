/*
 * Captures every argument of an arcade dialog call, including the nullable close action and
 * secondary button, plus its bitmasks, and forwards them all to restartArcadeDialog.
 */
package com.taldebex

import androidx.compose.runtime.Composer

/** Re-invokes the composable with its captured arguments on recomposition. */
class ArcadeDialogRestart(
    private val title: String,
    private val message: String,
    private val onClose: (() -> Unit)?,
    private val primary: Pair<String, () -> Unit>,
    private val secondary: Pair<String, () -> Unit>?,
    private val tone: Tone,
    private val destructive: Boolean,
    private val changed: Int,
    private val defaultMask: Int,
) : (Composer?, Int) -> Unit {
    /**
     * The composer and force value come from the runtime on each call, while the captured values
     * stay fixed.
     */
    override fun invoke(composer: Composer?, force: Int) {
        restartArcadeDialog(title, message, onClose, primary, secondary, tone, destructive, changed, defaultMask, composer, force)
    }

}
