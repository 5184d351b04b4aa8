package com.taldebex.core.online

import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The longest name [cleanName] keeps. */
const val NAME_MAX = 24

/**
 * Icons are numbered 0 until this; [Account.edit] rejects others and server values are clamped.
 */
const val PROFILE_ICONS = 16

/** Folds whitespace runs to one space, trims, and caps the length at [NAME_MAX]. */
fun cleanName(name: String) = name.replace(Regex("\\s+"), " ").trim().take(NAME_MAX).trim()

/** A friend code as shown to players: groups of four, "K7PX3MQ2" as "K7PX 3MQ2". */
fun prettyFriendCode(code: String): String = code.chunked(4).joinToString(" ")

/**
 * The account layer: the profile and the play tallies are cached locally and
 * reconciled with the server by [sync].
 */
class Account(
    private val supa: Supabase,
    private val store: KeyValue,
    private val random: Random = Random.Default,
) {
    /**
     * Guards every read and write of [store], so a read-modify-write such as [recordPlay] cannot
     * lose a count.
     */
    private val state = Any()
    /**
     * Serializes [sync] calls. Network requests run under this lock, not [state], so edits and
     * play counts never wait on the server.
     */
    private val syncing = Any()

    /** The cached profile, or null when none is stored or it cannot be read. */
    fun profile(): Profile? = synchronized(state) { readProfile() }

    private fun readProfile(): Profile? =
        store.get(PROFILE)?.let { runCatching { Json.decodeFromString<Profile>(it) }.getOrNull() }

    /** Whether the backend has a signed-in session. */
    val signedIn: Boolean get() = supa.signedIn

    /** The stored play tallies, sent or not. */
    fun plays(): Map<String, Int> = synchronized(state) { readCounts(PLAYS) }

    /** Counts one play of [game]. */
    fun recordPlay(game: String) = synchronized(state) {
        val c = readCounts(PLAYS).toMutableMap()
        c[game] = (c[game] ?: 0) + 1
        writeCounts(PLAYS, c)
    }

    /** Whether the profile has unsent edits or the play tallies differ from those last sent. */
    fun dirty(): Boolean = synchronized(state) {
        // A missing or unreadable profile counts as not pending.
        readProfile()?.pending == true || readCounts(PLAYS) != readCounts(SENT)
    }

    /**
     * Pick a name and a face.  Stored as pending until the next [sync]
     * sends it.
     */
    fun edit(name: String, icon: Int) = synchronized(state) {
        val clean = cleanName(name)
        require(clean.isNotEmpty()) { "A name, please" }
        require(icon in 0 until PROFILE_ICONS) { "No such icon: $icon" }

        // Keeps the friend code and user of any stored profile; the new name and icon wait as
        // pending.
        save(readProfile().let { Profile(clean, icon, it?.friendCode, pending = true, savedFor = it?.savedFor) })
    }

    /**
     * Reconcile with the server: fetch or create the profile, send it when
     * needed, and send the play tallies it has not seen.  Returns the
     * resulting profile.
     */
    fun sync(defaultName: String): Profile = synchronized(syncing) {
        val user = supa.session().user

        var p = profile()

        if (p == null) {
            // No local profile: take the server's if it has one, else a
            // default name and a random face.
            val remote = (supa.select("profiles", mapOf("id" to "eq.$user"), "name,icon,friend_code") as JsonArray)
                .firstOrNull()?.jsonObject?.fromServer(user)

            // Falls back to "Player" when the cleaned default is empty, e.g. for "   ".
            val fresh = remote ?: Profile(
                cleanName(defaultName).ifEmpty { "Player" },
                random.nextInt(PROFILE_ICONS),
            )

            // Keep whatever was written in the meantime rather than ours.
            p = synchronized(state) { readProfile() ?: fresh.also { save(it) } }
        }

        // Send the profile when it has unsent edits, has no friend code yet,
        // or was saved for another user.
        if (p.pending || p.friendCode == null || p.savedFor != user) {
            val sending = p
            val saved = supa.rpc("save_profile", buildJsonObject {
                put("name", sending.name)
                put("icon", sending.icon)
            }).jsonObject.fromServer(user)

            p = synchronized(state) {
                // If the profile was edited while the request was out, keep
                // the edit and take only the friend code from the server.
                val now = readProfile()
                // Comparing with the profile sent detects an edit made during the request; that
                // edit stays pending and goes out on the next sync.
                val merged = if (now != null && now != sending) now.copy(friendCode = saved.friendCode, savedFor = user) else saved
                save(merged)
                merged
            }
        }

        // One snapshot taken under the lock, so the tallies sent are exactly the ones marked as
        // sent below.
        val (mine, sent, seen) = synchronized(state) { Triple(readCounts(PLAYS), readCounts(SENT), readSentFor()) }

        // Tallies already sent, but for another user: send them again.
        val sentForAnotherUser = mine.isNotEmpty() && mine == sent && p.savedFor != seen

        if (mine.isNotEmpty() && (mine != sent || sentForAnotherUser)) {
            val body = buildJsonObject {
                put("counts", buildJsonObject { for ((g, n) in mine) put(g, n) })
            }

            // If this throws, [SENT] is untouched and the same tallies are sent again next time.
            supa.rpc("record_plays", body)

            // Records the snapshot that was sent, not the current tallies, so plays counted during
            // the request still differ from [SENT] and keep [dirty] true.
            synchronized(state) {
                writeCounts(SENT, mine)
                store.put(SENT_FOR, user)
            }
        }

        p
    }

    /**
     * Throws when name or icon is missing; an out-of-range icon is clamped, e.g. 20 becomes 15.
     */
    private fun JsonObject.fromServer(user: String) = Profile(
        name = this["name"]!!.jsonPrimitive.content,
        icon = this["icon"]!!.jsonPrimitive.int.coerceIn(0..PROFILE_ICONS - 1),
        friendCode = this["friend_code"]?.jsonPrimitive?.contentOrNull,
        pending = false,
        savedFor = user,
    )

    private fun readSentFor(): String? = store.get(SENT_FOR)

    private fun save(p: Profile) = store.put(PROFILE, Json.encodeToString(p))

    private fun readCounts(key: String): Map<String, Int> {
        val text = store.get(key) ?: return emptyMap()
        // Missing or unreadable text reads as no tallies at all.
        return runCatching { Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.int } }
            .getOrDefault(emptyMap())
    }

    private fun writeCounts(key: String, counts: Map<String, Int>) {
        store.put(key, buildJsonObject { for ((g, n) in counts) put(g, n) }.toString())
    }

    private companion object {
        const val PROFILE = "online.profile"
        const val PLAYS = "online.plays"
        const val SENT = "online.playsSent"

        /** Which user [SENT] was recorded for. */
        const val SENT_FOR = "online.playsSentFor"
    }
}
