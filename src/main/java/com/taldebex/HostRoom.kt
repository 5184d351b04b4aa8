/*
 * Fingerprints the set's ROM and, for Neo Geo games, the BIOS, then opens either an internet room
 * or a local room, returning the room paired with its online wrapper, or with null when hosting
 * locally.
 */
package com.taldebex

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldebex.core.Game
import com.taldebex.core.net.Room
import com.taldebex.core.online.OnlineRoom

/** Creates a local host room, or an internet room when online. */
fun hostRoom(roms: RomStore, set: String, game: Game, online: Boolean, context: Context, openRoom: MutableState<Boolean>): Pair<Room, OnlineRoom?> {
    val rom = roms.fingerprint("$set.zip") ?: error("Can't read $set.zip")
    // Other games pass 0 as the BIOS fingerprint, and an unreadable file throws before any room is
    // opened.
    val bios = if (game.neoGeo) roms.fingerprint("neogeo.zip") ?: error("Can't read the BIOS") else 0L
    return if (online) {
        Online.account(context).sync(Online.defaultName())
        val r = Online.rooms(context).host(
            Online.playerName(context), set, game.fullTitle, rom, bios,
            game.players, emulatorBuild(context), Prefs(context).deviceId, openRoom.value,
        )
        r.room to r
    } else Room.host(Online.playerName(context), set, game.fullTitle, rom, bios, game.players, emulatorBuild = emulatorBuild(context), deviceId = Prefs(context).deviceId) to null
}
