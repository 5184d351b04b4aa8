package com.taldebex.core.online

import com.taldebex.core.net.Address
import com.taldebex.core.net.IceServer
import com.taldebex.core.net.Redirected
import com.taldebex.core.net.Refused
import com.taldebex.core.net.Room
import com.taldebex.core.net.RtcFactory
import com.taldebex.core.net.Signaling
import com.taldebex.core.net.WebRtcTransport

/**
 * Hosting and joining an *online* [Room]: one that is registered with the [RoomServer] and
 * connects over WebRTC.
 */
class OnlineRooms(
    private val server: RoomServer,
    private val rtc: RtcFactory,
    private val signaling: (code: String, me: String) -> Signaling,
    private val iceServers: (code: String) -> () -> List<IceServer>,
) {

    /**
     * Host an online room: create it on the server, then stand the game underneath it.
     *
     * Going wrong in the middle unwinds the whole way.
     */
    fun host(
        name: String,
        set: String,
        title: String,
        rom: Long,
        bios: Long,
        maxPlayers: Int,
        build: String = "",
        device: String = "",
        /** List it, or only its code gets anyone in. Open ones always use the relay. */
        open: Boolean = false,
    ): OnlineRoom {
        // Asked before the room is created, so a failure here leaves nothing on the server to
        // undo.
        val me = server.me()
        // From here on, every failure must leave the room on the server again.
        val code = server.create(set, rom, bios, maxPlayers, open)
        val ice = try {
            // The supplier is called once here to check for a relay; the transport gets the
            // supplier itself.
            iceServers(code).also {
                // An open room needs the relay to keep players' addresses private.
                if (open && !hasRelay(it())) {
                    throw CantJoin(NO_RELAY_TO_OPEN)
                }
            }
        } catch (e: Exception) {
            // A failure to leave is dropped so the original error is the one thrown.
            runCatching { server.leave(code) }
            throw e
        }
        // Hiding addresses follows open, so an open room reports canOpen as true.
        val transport = WebRtcTransport(signaling(code, me), rtc, ice, code, hideAddresses = open)
        try {
            val room = Room.host(
                name, set, title, rom, bios, maxPlayers,
                minRevision = 1, maxRevision = -1,
                emulatorBuild = build, deviceId = device, transport = transport,
            )
            // Passing open to the constructor sets the field without the setter, so the server,
            // already told by create, is not told again.
            return OnlineRoom(room, code, transport, server, open)
        } catch (e: Exception) {
            // Unwinds in reverse order: the transport, then the room on the server.
            transport.close()
            runCatching { server.leave(code) }
            throw e
        }
    }

    /** Look a code up. A finished room reads the same as one that never existed. */
    fun find(code: String): RoomInfo = server.find(code)
        ?: throw CantJoin("No room ${pretty(code)}: check the code. A room ends when everyone has left it.")

    /** The open rooms. */
    fun list(): List<ListedRoom> = server.list()

    /**
     * Enter an online room.
     *
     * Tries [RoomInfo.owner] first, then the other members. Anything that goes wrong closes
     * the transport and leaves the room on the server again.
     */
    fun join(
        info: RoomInfo,
        name: String,
        set: String,
        rom: Long,
        bios: Long,
        build: String = "",
        device: String = "",
        /** How long to wait for each connection, in milliseconds. */
        connectMs: Int = 15000,
    ): OnlineRoom {
        val me = server.me()
        // Joined on the server before the transport exists; every failure after this leaves again.
        server.join(info.code)
        val transport = try {
            val ice = iceServers(info.code)
            // A relay-only room can't be reached without the relay.
            if (info.relayOnly && !hasRelay(ice())) {
                throw CantJoin(NO_RELAY_TO_JOIN)
            }
            WebRtcTransport(signaling(info.code, me), rtc, ice, info.code, hideAddresses = info.relayOnly)
        } catch (e: Exception) {
            runCatching { server.leave(info.code) }
            throw e
        }
        try {
            // The owner first, then everyone else. The member list is optional: failing to
            // get it still leaves the owner to try.
            val members = runCatching { server.members(info.code) }.getOrElse { emptyList() }
            // distinct keeps first occurrences, so the owner stays first. Owner "a", members ["b",
            // "a", "me"], me "me" gives ["a", "b"].
            val others = (listOf(info.owner) + members).distinct().filter { it != me }

            // Thrown as it is when nobody but me is in the room.
            var last: Exception = CantJoin("Nobody's in room ${pretty(info.code)} any more.")
            for (at in others) {
                try {
                    // Only one redirect is followed for each member.
                    val room = try {
                        Room.join(
                            transport, Address(at, PORT), name, set, rom, bios,
                            minRevision = 1, maxRevision = -1,
                            emulatorBuild = build, deviceId = device, connectMs = connectMs,
                        )
                    } catch (e: Redirected) {
                        // Sent somewhere else: follow the redirect.
                        Room.join(
                            transport, e.at, name, set, rom, bios,
                            minRevision = 1, maxRevision = -1,
                            emulatorBuild = build, deviceId = device, connectMs = connectMs,
                        )
                    }
                    // As in host, the setter is not run, so the server is not told again.
                    return OnlineRoom(room, info.code, transport, server, info.open)
                } catch (e: Refused) {
                    // A settled no: trying another member cannot change it.
                    throw e
                } catch (e: Exception) {
                    // The error thrown in the end comes from the last member tried.
                    last = e
                }
            }
            throw last
        } catch (e: Exception) {
            // A Refused also arrives here, so a refusal still closes the transport and leaves the
            // room.
            transport.close()
            runCatching { server.leave(info.code) }
            throw e
        }
    }

    companion object {
        /** The port every member is reached on. */
        const val PORT = 1

        const val NO_RELAY_TO_JOIN =
            "This open room goes through our relay, which isn't available right now. Ask for a locked room's code instead."
        const val NO_RELAY_TO_OPEN =
            "Open rooms are off right now: they go through our relay, which keeps players' addresses private, and it isn't available. Make a locked room instead: friends join with its code."

        /** Whether any of the ICE servers is a TURN relay. */
        fun hasRelay(ice: List<IceServer>): Boolean =
            ice.any { server -> server.urls.any { it.startsWith("turn:") || it.startsWith("turns:") } }

        /** The code in upper case, letters and digits only; six characters are broken in the middle. */
        fun pretty(code: String): String {
            // "ab-c12 3" gives "ABC123", shown as "ABC-123"; a code of another length is returned
            // without the dash.
            val c = code.uppercase().filter { it.isLetterOrDigit() }
            return if (c.length == 6) "${c.substring(0, 3)}-${c.substring(3)}" else c
        }
    }
}
