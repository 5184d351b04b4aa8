/*
 * Asks the room to load these state bytes for everyone and returns its answer.
 */
package com.taldebex

import com.taldebex.core.net.Room

internal class LoadForEveryoneAsked(
    private val room: Room,
    private val bytes: ByteArray,
) {
    operator fun invoke(): Boolean = room.loadForEveryone(bytes)
}
