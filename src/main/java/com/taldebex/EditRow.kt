package com.taldebex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One editable field line. [name] and [cmd] are observable state; [note] is an optional note for the row.
 */
class EditRow(name: String, cmd: String, val type: String, val note: String = "") {
    /**
     * Compose state, so editing name or cmd recomposes readers; type stays fixed.
     */
    var name by mutableStateOf(name)
    var cmd by mutableStateOf(cmd)
}
