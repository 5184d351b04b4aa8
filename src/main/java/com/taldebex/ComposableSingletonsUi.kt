package com.taldebex

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

// Shared composable content for a Row slot.
internal val ComposableSingletonsUi1: @Composable RowScope.() -> Unit = {
}
