/*
 * Maps friend operations onto remote procedure calls through the injected Supabase client and
 * turns the JSON replies into the FriendServer models. The two request methods read a bare string
 * reply through asked. The list methods pass the reply through rows, then read each field with the
 * str and int helpers, which fall back to defaults. The remaining calls ignore whatever the rpc
 * returns. Nothing is stored between calls, and in list() any status other than "friend" or
 * "incoming", including a missing one, becomes OUTGOING.
 */
package com.taldebex.core.online

import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Supabase-backed [FriendServer].
 *
 * Every call is a single `rpc` to a server function. This class is just the wire:
 * it sends codes / ids as data and maps the snake_case responses back onto the
 * [FriendServer] models.
 */
class SupabaseFriends(private val supa: Supabase) : FriendServer {

    // -------------------------------------------------------------- requests
    override fun request(code: String): Asked = asked(
        supa.rpc("request_friend", buildJsonObject { put("friend_code", code) }),
    )

    /**
     * Sends the target's player id instead of a friend code, and reads the reply the same way
     * request does.
     */
    override fun requestById(id: String): Asked = asked(
        supa.rpc("request_friend_by_id", buildJsonObject { put("player", id) }),
    )

    /**
     * Only the exact string "friends" gives FRIENDS, and any other primitive, JSON null included,
     * gives ASKED. An object or array reply makes jsonPrimitive throw.
     */
    private fun asked(r: JsonElement): Asked =
        if (r.jsonPrimitive.contentOrNull == "friends") Asked.FRIENDS else Asked.ASKED

    // ---------------------------------------------------------------- answer
    override fun answer(id: String, accept: Boolean) {
        // The accept flag goes as a JSON boolean beside the player id, and any reply is discarded.
        supa.rpc("answer_friend", buildJsonObject {
            put("player", id)
            put("accept", accept)
        })
    }

    // ---------------------------------------------------------------- remove
    override fun remove(id: String) {
        supa.rpc("remove_friend", buildJsonObject { put("player", id) })
    }

    // ----------------------------------------------------------------- block
    override fun block(id: String) {
        supa.rpc("block_player", buildJsonObject { put("player", id) })
    }

    override fun unblock(id: String) {
        supa.rpc("unblock_player", buildJsonObject { put("player", id) })
    }

    /**
     * Through rows, a reply that is not a JSON array gives an empty list instead of failing. A row
     * without an id throws on the non-null assertion and loses the whole list. A missing name
     * becomes "Player" and a missing icon becomes 0.
     */
    override fun blocked(): List<Blocked> = rows(supa.rpc("list_blocked", buildJsonObject { })).map { r ->
        Blocked(
            id = r.str("id")!!,
            name = r.str("name") ?: "Player",
            icon = r.int("icon"),
        )
    }

    // ------------------------------------------------------------------ list
    override fun list(): List<Friend> = rows(supa.rpc("list_friends", buildJsonObject { })).map { r ->
        Friend(
            id = r.str("id")!!,
            name = r.str("name") ?: "Player",
            icon = r.int("icon"),
            status = when (r.str("status")) {
                "friend" -> Friend.Status.FRIEND
                "incoming" -> Friend.Status.INCOMING
                else -> Friend.Status.OUTGOING
            },
            online = r["online"]?.jsonPrimitive?.booleanOrNull ?: false,
            playing = r.str("game_set"),
            room = r.str("room"),
            roomSpace = r["room_space"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    // -------------------------------------------------------------- presence
    override fun presence(set: String?, room: String?) {
        supa.rpc("set_presence", buildJsonObject {
            // With a null set or room, put writes an explicit JSON null under the key rather than
            // leaving the key out.
            put("game_set", set)
            put("room_code", room)
        })
    }

    /**
     * Sends an empty argument object, and the reply is ignored.
     */
    override fun offline() {
        supa.rpc("go_offline", buildJsonObject { })
    }

    // --------------------------------------------------------------- invites
    override fun invite(id: String, room: String) {
        // The player id and the room code travel together, so the server receives both in one
        // call.
        supa.rpc("invite_friend", buildJsonObject {
            put("player", id)
            put("room_code", room)
        })
    }

    /**
     * Id, sender and room must be present, or this throws and the whole list is lost. A missing or
     * unparseable created_at is tolerated and gives atMs 0.
     */
    override fun invites(): List<Invite> = rows(supa.rpc("my_invites", buildJsonObject { })).map { r ->
        Invite(
            id = r["id"]!!.jsonPrimitive.long,
            from = r.str("sender")!!,
            name = r.str("name") ?: "A friend",
            icon = r.int("icon"),
            room = r.str("room")!!,
            set = r.str("game_set") ?: "",
            atMs = runCatching { OffsetDateTime.parse(r.str("created_at")).toInstant().toEpochMilli() }
                .getOrDefault(0L),
        )
    }

    override fun dismiss(invite: Long) {
        // Sends the invite id as a JSON number, the same long that invites() parsed from each row.
        supa.rpc("dismiss_invite", buildJsonObject { put("invite", invite) })
    }

    // --------------------------------------------------------------- helpers
    private fun rows(e: JsonElement): List<JsonObject> =
        (e as? JsonArray)?.map { it.jsonObject } ?: emptyList()

    /**
     * Gives null when the key is absent or holds JSON null. An object or array value makes
     * jsonPrimitive throw.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    /**
     * Gives 0 when the key is missing, null or not an integer, so "3.5" or "abc" both become 0.
     */
    private fun JsonObject.int(key: String): Int =
        this[key]?.jsonPrimitive?.intOrNull ?: 0
}
