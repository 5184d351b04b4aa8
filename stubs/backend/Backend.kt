// Stands in for the app's hosted online backend (its sign-in service, database API, edge function
// and realtime socket; see shared map contracts.md A), which is not rebuilt here: a small in-memory
// server on 127.0.0.1 that answers the calls core/online makes. Anonymous sign-up and refresh, the
// two selects (profiles, room_members), the RPCs, the turn-credentials function and the realtime
// websocket that relays a room's broadcasts between the sockets joined to it.
// Start: `backend.BackendKt [port]` (default 54321); the app reaches it with SUPABASE_URL=http://127.0.0.1:<port>.
package backend

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.toInt() ?: 54321).start()
    println("backend stand-in on ${backend.url}")
}

/** A refusal as PostgREST reports it: an HTTP status, a SQLSTATE and a message for the player. */
class Refusal(val status: Int, val code: String, message: String) : Exception(message)

/**
 * The backend. [key] is the public key requests must carry in `apikey` (any non-empty one when
 * null); [tokenSeconds] is the access token's life.
 */
class Backend(private val port: Int = 0, private val key: String? = null, private val tokenSeconds: Long = 3600) {
    private class Session(val user: String, val expiresAtMs: Long)
    private class Profile(var name: String, var icon: Int, val friendCode: String)
    private class Room(
        val code: String, val gameSet: String, val rom: Long, val bios: Long, val maxPlayers: Int,
        var owner: String, var open: Boolean, val relayOnly: Boolean,
    ) {
        /** Member to when they joined; insertion order is join order. */
        val members = LinkedHashMap<String, Long>()
        /** Member to when they last touched the room. */
        val touched = HashMap<String, Long>()
    }
    private class Presence(val gameSet: String?, val room: String?, val atMs: Long)
    private class Invite(val id: Long, val sender: String, val to: String, val room: String, val gameSet: String, val atMs: Long) {
        var dismissed = false
    }

    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val lock = Any()
    private val access = HashMap<String, Session>()
    private val refresh = HashMap<String, String>()
    private val users = HashSet<String>()
    private val profiles = HashMap<String, Profile>()
    private val plays = HashMap<String, MutableMap<String, Int>>()
    private val rooms = HashMap<String, Room>()
    /** Accepted friendships, each stored both ways. */
    private val friends = HashSet<Pair<String, String>>()
    /** Pending requests, from to to. */
    private val requests = LinkedHashSet<Pair<String, String>>()
    /** Blocks, blocker to blocked. */
    private val blocks = HashSet<Pair<String, String>>()
    private val presence = HashMap<String, Presence>()
    private val invites = ArrayList<Invite>()
    private var nextInvite = 1L
    /** Player reports and problem reports, as received. */
    internal val reports = ArrayList<JsonObject>()
    internal val problems = ArrayList<JsonObject>()

    /** Sockets joined to each realtime topic. */
    private val topics = HashMap<String, MutableSet<WsContext>>()

    private lateinit var app: Javalin

    val url: String get() = "http://127.0.0.1:${app.port()}"

    fun start(): Backend {
        app = Javalin.create { it.showJavalinBanner = false }
        app.post("/auth/v1/signup") { ctx -> publicCall(ctx) { signUp() } }
        app.post("/auth/v1/token") { ctx ->
            publicCall(ctx) {
                // Only the refresh_token grant is served; Supabase Auth's token endpoint also
                // takes others, such as the password grant, which get a 400 here.
                if (ctx.queryParam("grant_type") != "refresh_token") throw Refusal(400, "validation_failed", "Unsupported grant type")
                renew(body(ctx)["refresh_token"]?.jsonPrimitive?.contentOrNull)
            }
        }
        app.get("/rest/v1/{table}") { ctx -> userCall(ctx) { select(ctx.pathParam("table"), ctx.queryParamMap()) } }
        app.post("/rest/v1/rpc/{name}") { ctx -> userCall(ctx) { user -> rpc(user, ctx.pathParam("name"), body(ctx)) } }
        app.post("/functions/v1/{name}") { ctx ->
            userCall(ctx) { user ->
                if (ctx.pathParam("name") != "turn-credentials") throw Refusal(404, "not_found", "No such function")
                turnCredentials(user)
            }
        }
        app.ws("/realtime/v1/websocket") { ws ->
            ws.onConnect { ctx ->
                if (!keyOk(ctx.queryParam("apikey"))) ctx.closeSession(4001, "Invalid API key")
            }
            ws.onMessage { ctx -> realtime(ctx, ctx.message()) }
            ws.onClose { ctx -> synchronized(lock) { topics.values.forEach { set -> set.removeIf { it.sessionId() == ctx.sessionId() } } } }
        }
        // The error body has only code and message, where PostgREST errors also carry details and
        // hint.
        app.exception(Refusal::class.java) { e, ctx ->
            ctx.status(e.status).contentType("application/json")
                .result(buildJsonObject { put("code", e.code); put("message", e.message) }.toString())
        }
        app.start("127.0.0.1", port)
        return this
    }

    fun stop() {
        app.stop()
    }

    // ---- HTTP plumbing

    private fun keyOk(apikey: String?) = !apikey.isNullOrEmpty() && (key == null || apikey == key)

    private fun body(ctx: Context): JsonObject = try {
        ctx.body().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
    } catch (e: Exception) {
        throw Refusal(400, "22P02", "Not a JSON object")
    }

    private fun publicCall(ctx: Context, answer: () -> JsonElement) {
        if (!keyOk(ctx.header("apikey"))) throw Refusal(401, "invalid_api_key", "Invalid API key")
        reply(ctx, synchronized(lock) { answer() })
    }

    private fun userCall(ctx: Context, answer: (user: String) -> JsonElement) {
        if (!keyOk(ctx.header("apikey"))) throw Refusal(401, "invalid_api_key", "Invalid API key")
        val token = ctx.header("Authorization")?.removePrefix("Bearer ")
        // A request without a live user token is refused, where Supabase would serve one carrying
        // only the apikey under the anon role.
        reply(ctx, synchronized(lock) { answer(user(token) ?: throw Refusal(401, "PGRST301", "JWT expired")) })
    }

    private fun reply(ctx: Context, json: JsonElement) {
        ctx.status(200).contentType("application/json").result(json.toString())
    }

    // ---- Auth

    private fun user(token: String?): String? {
        val s = access[token ?: return null] ?: return null
        return if (s.expiresAtMs > System.currentTimeMillis()) s.user else null
    }

    /**
     * The request body is never read, so every sign-up makes a new anonymous user, even where
     * Supabase Auth would make an email or phone user from the body.
     */
    private fun signUp(): JsonElement {
        val user = UUID.randomUUID().toString()
        users += user
        return issue(user)
    }

    private fun renew(token: String?): JsonElement {
        val user = refresh.remove(token ?: "") ?: throw Refusal(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return issue(user)
    }

    private fun issue(user: String): JsonElement {
        // Tokens are random strings looked up in the access and refresh maps, not the signed JWTs
        // Supabase Auth issues, so no user id or expiry can be read out of them.
        val a = secretText(24)
        val r = secretText(24)
        access[a] = Session(user, System.currentTimeMillis() + tokenSeconds * 1000)
        refresh[r] = user
        return buildJsonObject {
            put("access_token", a)
            put("token_type", "bearer")
            put("expires_in", tokenSeconds)
            put("refresh_token", r)
            put("user", buildJsonObject { put("id", user); put("is_anonymous", true) })
        }
    }

    private fun secretText(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    // ---- Selects: `column=eq.value` filters, `order=column.asc|desc`, `select=a,b`

    private fun select(table: String, query: Map<String, List<String>>): JsonElement {
        val rows: List<JsonObject> = when (table) {
            "profiles" -> profiles.map { (id, p) -> profileRow(id, p) }
            "room_members" -> live().flatMap { room ->
                room.members.map { (member, at) ->
                    buildJsonObject { put("room", room.code); put("member", member); put("joined_at", iso(at)) }
                }
            }
            else -> throw Refusal(404, "42P01", "relation \"public.$table\" does not exist")
        }
        var out = rows
        for ((column, values) in query) {
            if (column == "select" || column == "order") continue
            val v = values.first()
            // Every other parameter must be an eq filter, so PostgREST's other operators, such as
            // gt, in or like, and its limit and offset parameters are refused with 400.
            if (!v.startsWith("eq.")) throw Refusal(400, "PGRST100", "Only eq filters are served")
            out = out.filter { it[column]?.jsonPrimitive?.contentOrNull == v.removePrefix("eq.") }
        }
        query["order"]?.first()?.let { order ->
            val column = order.substringBefore('.')
            // Rows sort by their text, so 10 comes before 9 and a missing value comes first when
            // ascending; PostgREST sorts by the column's type and puts nulls last when ascending.
            out = out.sortedBy { it[column]?.jsonPrimitive?.contentOrNull }
            if (order.endsWith(".desc")) out = out.reversed()
        }
        // A listed name that is not a column is dropped silently, where PostgREST answers with an
        // error.
        val columns = query["select"]?.first()?.split(',')?.map { it.trim() }?.filter { it != "*" }.orEmpty()
        return JsonArray(out.map { row -> if (columns.isEmpty()) row else JsonObject(row.filterKeys { it in columns }) })
    }

    private fun profileRow(id: String, p: Profile) = buildJsonObject {
        put("id", id); put("name", p.name); put("icon", p.icon); put("friend_code", p.friendCode)
    }

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toString()

    // ---- RPCs

    private fun rpc(me: String, name: String, a: JsonObject): JsonElement = when (name) {
        "save_profile" -> saveProfile(me, a.text("name"), a.int("icon"))
        "record_plays" -> {
            val counts = a["counts"] as? JsonObject ?: throw bad("counts must be an object")
            val mine = plays.getOrPut(me) { HashMap() }
            for ((set, n) in counts) mine[set] = n.jsonPrimitive.intOrNull ?: throw bad("Counts are whole numbers")
            JsonNull
        }
        "create_room" -> createRoom(me, a)
        "find_room" -> live().firstOrNull { it.code == code(a) }?.let { JsonArray(listOf(roomRow(it))) } ?: JsonArray(emptyList())
        "list_rooms" -> JsonArray(live().filter { it.open }.sortedBy { it.members.values.min() }.map { r ->
            val owner = profiles[r.owner]
            buildJsonObject {
                put("code", r.code); put("game_set", r.gameSet); put("max_players", r.maxPlayers)
                put("owner_name", owner?.name); put("owner_icon", owner?.icon ?: 0)
                put("members", r.members.size); put("open", r.open)
            }
        })
        "set_room_open" -> {
            val room = room(code(a))
            if (room.owner != me) throw bad("Only the room's host can change that.")
            val open = a.bool("open")
            if (open && !room.relayOnly) throw bad("Only rooms made open can be listed.")
            room.open = open
            JsonNull
        }
        "join_room" -> joinRoom(me, room(code(a)))
        "touch_room" -> {
            val room = room(code(a))
            if (me in room.members) room.touched[me] = System.currentTimeMillis()
            JsonNull
        }
        "leave_room" -> {
            live().firstOrNull { it.code == code(a) }?.let { leave(it, me) }
            JsonNull
        }
        "request_friend" -> {
            val wanted = a.text("friend_code").uppercase().filter { it.isLetterOrDigit() }
            val other = profiles.entries.firstOrNull { it.value.friendCode == wanted }?.key
                ?.takeIf { !blocked(me, it) } ?: throw missing("No player has that code. Check it and try again.")
            ask(me, other)
        }
        "request_friend_by_id" -> {
            val other = a.text("player").takeIf { it in users && !blocked(me, it) } ?: throw missing("That player can't be found.")
            ask(me, other)
        }
        "answer_friend" -> {
            val other = a.text("player")
            if (!requests.remove(other to me)) throw missing("That request is gone.")
            if (a.bool("accept")) befriend(me, other)
            JsonNull
        }
        "remove_friend" -> {
            unfriend(me, a.text("player"))
            JsonNull
        }
        "block_player" -> {
            val other = a.text("player")
            if (other == me) throw bad("You can't block yourself.")
            blocks += me to other
            unfriend(me, other)
            invites.removeIf { it.sender == me && it.to == other || it.sender == other && it.to == me }
            JsonNull
        }
        "unblock_player" -> {
            blocks -= me to a.text("player")
            JsonNull
        }
        "list_blocked" -> JsonArray(blocks.filter { it.first == me }.map { (_, id) ->
            buildJsonObject { put("id", id); put("name", profiles[id]?.name); put("icon", profiles[id]?.icon ?: 0) }
        })
        "list_friends" -> listFriends(me)
        "set_presence" -> {
            presence[me] = Presence(a.textOrNull("game_set"), a.textOrNull("room_code"), System.currentTimeMillis())
            JsonNull
        }
        "go_offline" -> {
            presence.remove(me)
            JsonNull
        }
        "invite_friend" -> {
            val other = a.text("player")
            val room = room(code(a))
            if ((me to other) !in friends) throw bad("You can only invite friends.")
            if (me !in room.members) throw missing("You're not in that room any more.")
            invites += Invite(nextInvite++, me, other, room.code, room.gameSet, System.currentTimeMillis())
            JsonNull
        }
        "my_invites" -> {
            val rooms = live().associateBy { it.code }
            JsonArray(invites.filter { it.to == me && !it.dismissed && it.room in rooms }.sortedByDescending { it.id }.map { i ->
                buildJsonObject {
                    put("id", i.id); put("sender", i.sender); put("name", profiles[i.sender]?.name)
                    put("icon", profiles[i.sender]?.icon ?: 0); put("room", i.room); put("game_set", i.gameSet)
                    put("created_at", iso(i.atMs))
                }
            })
        }
        "dismiss_invite" -> {
            val id = a["invite"]?.jsonPrimitive?.longOrNull ?: throw bad("invite is a number")
            invites.filter { it.id == id && it.to == me }.forEach { it.dismissed = true }
            JsonNull
        }
        "report_player" -> {
            if (a.text("reason") !in REASONS) throw bad("Pick a reason.")
            a.text("player")
            reports += JsonObject(a + ("reporter" to JsonPrimitive(me)))
            JsonNull
        }
        "send_problem_report" -> {
            a.text("kind")
            problems += JsonObject(a + ("reporter" to JsonPrimitive(me)))
            JsonNull
        }
        else -> throw Refusal(404, "PGRST202", "Could not find the function public.$name")
    }

    private fun saveProfile(me: String, name: String, icon: Int): JsonElement {
        val clean = name.replace(Regex("\\s+"), " ").trim().take(24).trim()
        if (clean.isEmpty()) throw bad("A name, please.")
        if (icon !in 0..15) throw bad("No such icon.")
        val p = profiles[me]?.also { it.name = clean; it.icon = icon }
            ?: Profile(clean, icon, freeCode(8) { c -> profiles.values.none { it.friendCode == c } }).also { profiles[me] = it }
        return buildJsonObject { put("name", p.name); put("icon", p.icon); put("friend_code", p.friendCode) }
    }

    private fun createRoom(me: String, a: JsonObject): JsonElement {
        val gameSet = a.text("game_set").takeIf { it.isNotBlank() } ?: throw bad("Pick a game.")
        val max = a.int("max_players")
        if (max !in 2..8) throw bad("A room holds 2 to 8 players.")
        val open = a.bool("open")
        val code = freeCode(6) { it !in rooms }
        val now = System.currentTimeMillis()
        rooms[code] = Room(code, gameSet, a.long("rom"), a.long("bios"), max, me, open, relayOnly = open).also {
            it.members[me] = now
            it.touched[me] = now
        }
        return buildJsonObject { put("code", code) }
    }

    private fun roomRow(r: Room) = buildJsonObject {
        put("code", r.code); put("game_set", r.gameSet); put("rom", r.rom); put("bios", r.bios)
        put("max_players", r.maxPlayers); put("owner", r.owner); put("owner_name", profiles[r.owner]?.name)
        put("members", r.members.size); put("open", r.open); put("relay_only", r.relayOnly)
    }

    private fun joinRoom(me: String, room: Room): JsonElement {
        if (me in room.members) return JsonNull
        if (room.members.keys.any { blocked(me, it) }) throw missing("You can't join this room.")
        if (room.members.size >= room.maxPlayers) {
            throw Refusal(400, "53400", "Room ${pretty(room.code)} is full: ${room.members.size} of ${room.maxPlayers} players are in.")
        }
        val now = System.currentTimeMillis()
        room.members[me] = now
        room.touched[me] = now
        return JsonNull
    }

    private fun leave(room: Room, me: String) {
        room.members.remove(me)
        room.touched.remove(me)
        if (room.members.isEmpty()) rooms.remove(room.code)
        else if (room.owner == me) room.owner = room.members.keys.first()
    }

    /** The rooms still going, after dropping members who stopped touching theirs. */
    private fun live(): List<Room> {
        val now = System.currentTimeMillis()
        for (room in rooms.values.toList()) {
            room.touched.filterValues { now - it > MEMBER_IDLE_MS }.keys.forEach { leave(room, it) }
        }
        return rooms.values.toList()
    }

    private fun room(code: String): Room =
        live().firstOrNull { it.code == code } ?: throw missing("No room ${pretty(code)}: it has ended or the code is wrong.")

    private fun code(a: JsonObject) = a.text("room_code").uppercase().filter { it.isLetterOrDigit() }

    private fun pretty(code: String) = if (code.length == 6) "${code.take(3)}-${code.drop(3)}" else code

    private fun freeCode(length: Int, free: (String) -> Boolean): String {
        while (true) {
            val c = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })
            if (free(c)) return c
        }
    }

    // ---- Friends

    private fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    private fun ask(me: String, other: String): JsonElement {
        if (other == me) throw bad("That's your own code.")
        if ((me to other) in friends) return JsonPrimitive("friends")
        if (requests.remove(other to me)) {
            befriend(me, other)
            return JsonPrimitive("friends")
        }
        requests += me to other
        return JsonPrimitive("asked")
    }

    private fun befriend(a: String, b: String) {
        friends += a to b
        friends += b to a
    }

    private fun unfriend(a: String, b: String) {
        friends -= a to b
        friends -= b to a
        requests -= a to b
        requests -= b to a
    }

    private fun listFriends(me: String): JsonElement {
        val now = System.currentTimeMillis()
        val rooms = live().associateBy { it.code }
        fun row(id: String, status: String) = buildJsonObject {
            val p = presence[id]?.takeIf { status == "friend" && now - it.atMs < ONLINE_MS }
            val room = p?.room?.let { rooms[it] }?.takeIf { id in it.members }
            put("id", id); put("name", profiles[id]?.name); put("icon", profiles[id]?.icon ?: 0)
            put("status", status); put("online", p != null); put("game_set", p?.gameSet)
            put("room", room?.code); put("room_space", room != null && room.members.size < room.maxPlayers)
        }
        return buildJsonArray {
            friends.filter { it.first == me }.forEach { add(row(it.second, "friend")) }
            requests.filter { it.second == me }.forEach { add(row(it.first, "incoming")) }
            requests.filter { it.first == me }.forEach { add(row(it.second, "outgoing")) }
        }
    }

    // ---- The turn-credentials function: time-limited relay credentials (the relay itself is not run)

    private fun turnCredentials(user: String): JsonElement {
        val ttl = 3600L
        val username = "${System.currentTimeMillis() / 1000 + ttl}:$user"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return buildJsonObject {
            put("iceServers", buildJsonArray {
                add(buildJsonObject {
                    put("urls", buildJsonArray { add(JsonPrimitive("turn:127.0.0.1:3478")) })
                    put("username", username)
                    put("credential", credential)
                })
            })
            put("ttl", ttl)
        }
    }

    // ---- Realtime: Phoenix v1 frames; broadcasts go to every other socket joined to the topic

    private fun realtime(ctx: WsContext, text: String) {
        val m = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val topic = m["topic"]?.jsonPrimitive?.contentOrNull ?: return
        val ref = m["ref"]?.jsonPrimitive?.contentOrNull
        val payload = m["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun answer(status: String, response: JsonObject = JsonObject(emptyMap())) = send(ctx, buildJsonObject {
            put("topic", topic); put("event", "phx_reply")
            put("payload", buildJsonObject { put("status", status); put("response", response) })
            put("ref", ref); put("join_ref", m["join_ref"] ?: JsonNull)
        }.toString())
        // Events other than these five, such as presence, get no reply.
        when (m["event"]?.jsonPrimitive?.contentOrNull) {
            "heartbeat" -> answer("ok")
            "phx_join" -> {
                // The join's config is not read, so a broadcast is never echoed to its sender or
                // acknowledged, which Supabase Realtime does when the channel asks for self or
                // ack.
                val problem = synchronized(lock) {
                    val user = user(payload["access_token"]?.jsonPrimitive?.contentOrNull)
                    val code = topic.removePrefix("realtime:room:")
                    when {
                        user == null -> "Unauthorized: sign in again"
                        !topic.startsWith("realtime:room:") -> "Unknown topic"
                        live().none { it.code == code && user in it.members } -> "You're not in room ${pretty(code)}"
                        else -> {
                            topics.getOrPut(topic) { HashSet() } += ctx
                            null
                        }
                    }
                }
                if (problem == null) answer("ok") else answer("error", buildJsonObject { put("reason", problem) })
            }
            "access_token" -> answer(if (synchronized(lock) { user(payload["access_token"]?.jsonPrimitive?.contentOrNull) } != null) "ok" else "error")
            "phx_leave" -> {
                synchronized(lock) { topics[topic]?.removeIf { it.sessionId() == ctx.sessionId() } }
                answer("ok")
            }
            "broadcast" -> {
                val others = synchronized(lock) {
                    val joined = topics[topic].orEmpty()
                    if (joined.none { it.sessionId() == ctx.sessionId() }) return
                    joined.filter { it.sessionId() != ctx.sessionId() }
                }
                val out = buildJsonObject {
                    put("topic", topic); put("event", "broadcast"); put("payload", payload); put("ref", JsonNull)
                }.toString()
                others.forEach { send(it, out) }
            }
        }
    }

    private fun send(ctx: WsContext, text: String) {
        runCatching { synchronized(ctx.session) { ctx.send(text) } }
    }

    // ---- Arguments

    private fun bad(message: String) = Refusal(400, "22023", message)
    private fun missing(message: String) = Refusal(400, "P0002", message)

    private fun JsonObject.textOrNull(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.text(name: String): String = textOrNull(name) ?: throw bad("$name is missing")
    private fun JsonObject.int(name: String): Int = (this[name] as? JsonPrimitive)?.intOrNull ?: throw bad("$name is a whole number")
    private fun JsonObject.long(name: String): Long = (this[name] as? JsonPrimitive)?.longOrNull ?: throw bad("$name is a whole number")
    private fun JsonObject.bool(name: String): Boolean = (this[name] as? JsonPrimitive)?.booleanOrNull ?: throw bad("$name is true or false")

    private companion object {
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val REASONS = setOf("chat", "voice", "name", "play", "other")
        /** Presence heard this recently counts as online. */
        const val ONLINE_MS = 120_000L
        /** A member who has not touched the room for this long has left it. */
        const val MEMBER_IDLE_MS = 300_000L
    }
}
