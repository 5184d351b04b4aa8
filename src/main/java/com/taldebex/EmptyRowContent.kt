package com.taldebex

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

// Empty composable content for a Row slot.
internal val EmptyRowContent: @Composable RowScope.() -> Unit = {
}
