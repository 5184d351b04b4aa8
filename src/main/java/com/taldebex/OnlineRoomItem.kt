/*
 * Draws the online room at index i, which must be within online.
 */
package com.taldebex

import androidx.compose.runtime.Composable

class OnlineRoomItem(
    private val online: List<OnlineChoice>,
    private val busy: Boolean,
    private val onJoinOnline: (Int) -> Unit,
) : @Composable (Int) -> Unit {
    @Composable override fun invoke(i: Int) {
        val oc = online[i]
        // Flag passed: not busy and have; the callback reports i.
        OnlineRoomCard(oc, !busy && oc.have) { onJoinOnline(i) }
    }
}
