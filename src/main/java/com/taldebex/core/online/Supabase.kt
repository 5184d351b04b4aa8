package com.taldebex.core.online

import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * The talking half of the online layer: the persistent sign-in session, and the
 * transports we use — PostgREST (RPCs and selects) and Edge Functions.
 */
class Supabase(
    val url: String,
    private val key: String,
    private val store: KeyValue,
    private val http: Http = JdkHttp,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var session: AuthSession? = load()

    /** Do we already have an account on this device? */
    @get:Synchronized val signedIn: Boolean get() = session != null

    @get:Synchronized val userId: String? get() = session?.user

    /**
     * A token that is good for at least another minute, creating the anonymous account on
     * first use and renewing it when it has lapsed.
     */
    @Synchronized fun session(): AuthSession {
        val s = session ?: return signUp()
        // Renews when less than a minute remains, so a token handed out cannot lapse in the middle
        // of a request.
        if (s.expiresAtMs - now() > 60_000) return s
        return try {
            keep(auth("/auth/v1/token?grant_type=refresh_token", buildJsonObject { put("refresh_token", s.refresh) }))
        } catch (e: OnlineError.Refused) {
            // The refresh token is no good: start over with a fresh anonymous account.
            // Only on a 4xx; anything else is passed on.
            if (e.status in 400..404) {
                // Both copies are cleared first, so if signUp fails the dead refresh token is not
                // retried; the next call signs up again.
                this.session = null
                store.put(SESSION, null)
                signUp()
            } else {
                throw e
            }
        }
    }

    /** First sign-in on this device: a fresh anonymous account. */
    private fun signUp(): AuthSession = keep(auth("/auth/v1/signup", JsonObject(emptyMap())))

    /**
     * Auth endpoints are called with the public key only, never a bearer token.
     */
    private fun auth(path: String, body: JsonObject): JsonObject =
        Json.parseToJsonElement(call("POST", path, body.toString(), token = null)).jsonObject

    private fun keep(o: JsonObject): AuthSession {
        val s = AuthSession(
            user = o["user"]!!.jsonObject["id"]!!.jsonPrimitive.content,
            access = o["access_token"]!!.jsonPrimitive.content,
            refresh = o["refresh_token"]!!.jsonPrimitive.content,
            expiresAtMs = now() + o["expires_in"]!!.jsonPrimitive.long * 1000,
        )
        session = s
        store.put(SESSION, Json.encodeToString(JsonObject.serializer(), buildJsonObject {
            put("user", s.user); put("access", s.access); put("refresh", s.refresh); put("expiresAtMs", s.expiresAtMs)
        }))
        return s
    }

    private fun load(): AuthSession? = store.get(SESSION)?.let {
        // An unreadable or incomplete stored session counts as none, which leads to a fresh
        // sign-up.
        runCatching {
            val o = Json.parseToJsonElement(it).jsonObject
            AuthSession(o["user"]!!.jsonPrimitive.content, o["access"]!!.jsonPrimitive.content,
                o["refresh"]!!.jsonPrimitive.content, o["expiresAtMs"]!!.jsonPrimitive.long)
        }.getOrNull()
    }

    /** A valid access token, for callers that want to make their own requests. */
    fun accessToken(): String = session().access

    /** The project's public key. */
    val publicKey: String get() = key

    /** A function call: POST a JSON body, get JSON back. */
    fun function(name: String, body: JsonObject): JsonElement =
        Json.parseToJsonElement(signedInCall("POST", "/functions/v1/$name", body.toString()).ifEmpty { "null" })

    /** An RPC: POST the args, get the (possibly empty) JSON result back. */
    fun rpc(name: String, args: JsonObject): JsonElement =
        Json.parseToJsonElement(signedInCall("POST", "/rest/v1/rpc/$name", args.toString()).ifEmpty { "null" })

    /** A filtered SELECT ([filter] is `column` to `operator.value`). */
    fun select(table: String, filter: Map<String, String>, columns: String = "*"): JsonElement {
        // The select pair is added last, so it replaces any "select" key in filter.
        val query = (filter + ("select" to columns)).entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }
        return Json.parseToJsonElement(signedInCall("GET", "/rest/v1/$table?$query", null))
    }

    /**
     * [call] on the current token, retrying once on a 401 with a renewed one. The token is
     * only marked as expired if no other caller has replaced the session in the meantime.
     */
    private fun signedInCall(method: String, path: String, body: String?): String {
        val s = session()
        return try {
            call(method, path, body, token = s.access)
        } catch (e: OnlineError.Refused) {
            if (e.status != 401) throw e
            synchronized(this) {
                // Only expire the session this call used. If another caller has already replaced
                // it, the newer token is kept. An expiry of 0 makes session() renew on the next
                // call.
                if (session == s) session = s.copy(expiresAtMs = 0)
            }
            // Retried once only: a second 401 is thrown to the caller as Refused.
            call(method, path, body, token = session().access)
        }
    }

    private fun call(method: String, path: String, body: String?, token: String?): String {
        val headers = buildMap {
            put("apikey", key)
            put("Accept", "application/json")
            if (body != null) put("Content-Type", "application/json")
            if (token != null) put("Authorization", "Bearer $token")
        }
        val r = try {
            // Trimming the slash keeps "host/" + "/rest/..." from doubling it.
            http.send(method, url.trimEnd('/') + path, headers, body)
        } catch (e: IOException) {
            // Only I/O failures mean offline; other exceptions pass through unchanged.
            throw OnlineError.Offline(e)
        }
        if (r.status in 200..299) return r.body
        val err = runCatching { Json.parseToJsonElement(r.body).jsonObject }.getOrNull()
        // With no usable field, up to 200 characters of the raw body are used; an empty body gives
        // "HTTP 503" and the like.
        val message = field(err, "msg", "message", "error_description", "error") ?: r.body.take(200).ifEmpty { "HTTP ${r.status}" }
        val sqlState = field(err, "error_code", "code")
        // A limit status that names a SQL state is a database error, not a paused project. For
        // example, 503 with code "P0001" is thrown as Refused.
        if (r.status in PAUSED && (sqlState == null || !SQL_STATE.matches(sqlState))) {
            throw OnlineError.Paused(r.status, message)
        }
        throw OnlineError.Refused(r.status, sqlState, message)
    }

    /** The first of [names] that [err] carries with a value, or `null`. */
    private fun field(err: JsonObject?, vararg names: String): String? {
        for (n in names) err?.get(n)?.jsonPrimitive?.contentOrNull?.let { return it }
        return null
    }

    private companion object {
        const val SESSION = "online.session"

        // Statuses that mean the project is over a limit or unavailable, unless the body
        // names a SQL state.
        val PAUSED = setOf(402, 429, 503, 540)

        // A real PostgREST or Postgres code is exactly five characters and uppercase or
        // numeric.
        val SQL_STATE = Regex("""[0-9A-Z]{5}""")
    }
}

/**
 * Plain-language message for an online failure.
 *
 * For some refusal codes the server's own message is shown as-is; other failures
 * get a generic sentence.
 */
fun explainOnline(e: Throwable): String = when (e) {
    is OnlineError.Offline ->
        "No internet right now. Your profile shows from this phone and syncs when you're back online."
    is OnlineError.Paused ->
        "Online is paused for now: the free server's limit was reached. Nearby play still works. Try again later."
    is OnlineError.Refused -> when (e.code) {
        // The server's message for these codes is shown as-is.
        "22023", "53400", "P0002" -> e.message ?: ""
        "anonymous_provider_disabled" -> "Guest sign-in is switched off on the server."
        else -> "The server said no (" + e.status + "): " + e.message
    }
    else -> "Something went wrong: " + e.message
}
