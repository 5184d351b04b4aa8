/*
 * Draws the nearby room at index i, which must be within rooms.
 */
package com.taldebex

import androidx.compose.runtime.Composable

class NearbyRoomItem(
    private val rooms: List<HostChoice>,
    private val busy: Boolean,
    private val onJoinRoom: (Int) -> Unit,
) : @Composable (Int) -> Unit {
    @Composable override fun invoke(i: Int) {
        val pk = rooms[i]
        // Flag passed: not busy and have; the callback reports i.
        NearbyRoomCard(pk, !busy && pk.have) { onJoinRoom(i) }
    }
}
