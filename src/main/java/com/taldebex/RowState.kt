/*
 * One of four row states; Done carries a message plus success and retry flags.
 */
package com.taldebex

sealed interface RowState {
    data object Idle : RowState
    data object OnPhone : RowState
    data class Downloading(val fraction: Float) : RowState
    data class Done(val message: String, val ok: Boolean, val retry: Boolean = false) : RowState
}
