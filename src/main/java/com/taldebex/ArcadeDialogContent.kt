package com.taldebex

import androidx.compose.runtime.Composable

/** Content of an arcade dialog: the dialog card with its captured texts and actions. */
internal class ArcadeDialogContent(
    private val title: String,
    private val message: String,
    private val primary: Pair<String, () -> Unit>,
    private val secondary: Pair<String, () -> Unit>,
    private val tone: Tone,
    private val dangerSecondary: Boolean,
) {
    /**
     * Unlike ArcadeDialogRestart, secondary is never null here; dangerSecondary is passed through to
     * DialogCard.
     */
    @Composable
    operator fun invoke() {
        DialogCard(title, message, primary, secondary, tone, dangerSecondary)
    }

}
