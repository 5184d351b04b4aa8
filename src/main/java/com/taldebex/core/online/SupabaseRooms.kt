/*
 * Implements the room operations by sending each call to a named remote procedure, or for members
 * a table read, through the shared Supabase client, with arguments built as JSON objects. Replies
 * are mapped into RoomInfo, ListedRoom or plain strings. Lookups turn a reply that is not an array
 * into null or an empty list. Missing required fields throw. The calls with no result ignore
 * whatever the procedure returns.
 */
package com.taldebex.core.online

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** RoomServer backed by Supabase RPC calls and table selects. */
class SupabaseRooms(private val supa: Supabase) : RoomServer {
    override fun me(): String = supa.session().user

    /**
     * Returns the "code" field of the reply, and throws if the reply is not an object or has no
     * code.
     */
    override fun create(set: String, rom: Long, bios: Long, maxPlayers: Int, open: Boolean): String =
        supa.rpc("create_room", buildJsonObject {
            put("game_set", set); put("rom", rom); put("bios", bios)
            put("max_players", maxPlayers); put("open", open)
        }).jsonObject["code"]!!.jsonPrimitive.content

    override fun find(code: String): RoomInfo? {
        // A reply that is not an array, or an empty array, makes this method return null. Only the
        // first row is read.
        val rows = supa.rpc("find_room", buildJsonObject { put("room_code", code) }) as? JsonArray
        val r = rows?.firstOrNull()?.jsonObject ?: return null
        // Only ownerName, open and relayOnly may be absent: ownerName becomes null and the two
        // flags default to false. Any other missing field throws NullPointerException.
        return RoomInfo(
            code = r["code"]!!.jsonPrimitive.content,
            gameSet = r["game_set"]!!.jsonPrimitive.content,
            rom = r["rom"]!!.jsonPrimitive.long,
            bios = r["bios"]!!.jsonPrimitive.long,
            maxPlayers = r["max_players"]!!.jsonPrimitive.int,
            owner = r["owner"]!!.jsonPrimitive.content,
            ownerName = r["owner_name"]?.jsonPrimitive?.contentOrNull,
            memberCount = r["members"]!!.jsonPrimitive.int,
            open = r["open"]?.jsonPrimitive?.booleanOrNull ?: false,
            relayOnly = r["relay_only"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    override fun list(): List<ListedRoom> =
        (supa.rpc("list_rooms", buildJsonObject {}) as? JsonArray).orEmpty().map {
            val r = it.jsonObject
            // Unlike find, code may be null here and ownerIcon defaults to 0, but open is required
            // and must be a boolean.
            ListedRoom(
                code = r["code"]?.jsonPrimitive?.contentOrNull,
                gameSet = r["game_set"]!!.jsonPrimitive.content,
                maxPlayers = r["max_players"]!!.jsonPrimitive.int,
                ownerName = r["owner_name"]?.jsonPrimitive?.contentOrNull,
                ownerIcon = r["owner_icon"]?.jsonPrimitive?.intOrNull ?: 0,
                memberCount = r["members"]!!.jsonPrimitive.int,
                open = r["open"]!!.jsonPrimitive.boolean,
            )
        }

    override fun setOpen(code: String, open: Boolean) {
        supa.rpc("set_room_open", buildJsonObject { put("room_code", code); put("open", open) })
    }

    override fun join(code: String) {
        supa.rpc("join_room", buildJsonObject { put("room_code", code) })
    }

    /**
     * The filter keeps rows whose room equals the code, sorted by joined_at ascending, so the
     * earliest joiner comes first. A reply that is not an array throws ClassCastException here.
     */
    override fun members(code: String): List<String> =
        (supa.select("room_members", mapOf("room" to "eq.$code", "order" to "joined_at.asc"), "member") as JsonArray)
            .map { it.jsonObject["member"]!!.jsonPrimitive.content }

    override fun touch(code: String) {
        supa.rpc("touch_room", buildJsonObject { put("room_code", code) })
    }

    override fun leave(code: String) {
        supa.rpc("leave_room", buildJsonObject { put("room_code", code) })
    }
}
