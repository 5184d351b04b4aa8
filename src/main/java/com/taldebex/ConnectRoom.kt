package com.taldebex

import android.content.Context
import com.taldebex.core.Game
import com.taldebex.core.net.Redirected
import com.taldebex.core.net.Room
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fingerprint the room's set and join the host that was found, following a
 * [Redirected] answer to the address it names.
 */
suspend fun connectRoom(
    roms: RomStore,
    set: String,
    game: Game,
    context: Context,
    found: FoundHost,
    left: AtomicBoolean,
): Room {
    // Fingerprints are read before the link starts, so a missing zip fails without opening it.
    val rom = roms.fingerprint("$set.zip") ?: error("Can't read $set.zip")
    val bios = if (game.neoGeo) {
        roms.fingerprint("neogeo.zip") ?: error("Can't read the BIOS")
    } else {
        // Sets that are not Neo Geo send 0 as the BIOS fingerprint.
        0L
    }
    val link = LanLink(context, { found.address.hostAddress })
    try {
        link.await(500L)
        val joined = try {
            joinAt(context, set, rom, bios, found.address, found.beacon.tcpPort)
        } catch (e: Redirected) {
            // Only one redirect is followed; a Redirected from this second join goes to the
            // caller.
            joinAt(context, set, rom, bios, InetAddress.getByName(e.at.host), e.at.port)
        }
        // The caller may have left while joining; then the room is closed at once.
        if (left.get()) joined.close()
        return joined
    } finally {
        // The link is stopped on every way out, whether the join returns or throws.
        link.stop()
    }
}

private fun joinAt(
    context: Context,
    set: String,
    rom: Long,
    bios: Long,
    address: InetAddress,
    port: Int,
): Room {
    // Both fingerprints travel in the handshake.
    return Room.join(
        address,
        port,
        Online.playerName(context),
        set,
        rom,
        bios,
        emulatorBuild = emulatorBuild(context),
        deviceId = Prefs(context).deviceId,
    )
}
