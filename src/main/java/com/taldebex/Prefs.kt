/*
 * Keeps the app's settings in one private SharedPreferences file named "kof-arcade", with each
 * property reading its key with a default and writing back through apply(). Enum settings are
 * stored by constant name and fall back to a fixed default when the value is missing or no longer
 * matches a constant. Structured data goes under prefixed keys: per-key layout tweaks and custom
 * move lists as JSON, and per-game teams as comma-joined ids. Both layout accessors first call
 * forgetOldLayouts, so outdated layouts are purged before any read or write.
 */
package com.taldebex

import android.content.Context
import android.content.SharedPreferences
import com.taldebex.core.Move
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Prefs(context: Context) {
    /**
     * Every accessor shares this instance; apply() updates the in-memory values at once and writes
     * to disk in the background, so a read right after a set sees the new value.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("kof-arcade", Context.MODE_PRIVATE)

    var stick: StickMode
        get() = runCatching { StickMode.valueOf(sp.getString("stick", null)!!) }
            .getOrDefault(StickMode.FLOATING)
        set(v) = sp.edit().putString("stick", v.name).apply()

    var size: Float
        get() = sp.getFloat("size", HudView.DEFAULT_SIZE)
        set(v) = sp.edit().putFloat("size", v).apply()

    var opacity: Float
        get() = sp.getFloat("opacity", DEFAULT_OPACITY)
        set(v) = sp.edit().putFloat("opacity", v).apply()

    var haptics: Boolean
        get() = sp.getBoolean("haptics", true)
        set(v) = sp.edit().putBoolean("haptics", v).apply()

    var leftHanded: Boolean
        get() = sp.getBoolean("leftHanded", false)
        set(v) = sp.edit().putBoolean("leftHanded", v).apply()

    var labelMode: LabelMode
        get() = runCatching { LabelMode.valueOf(sp.getString("labelMode", null)!!) }
            .getOrDefault(LabelMode.SUPERS)
        set(v) = sp.edit().putString("labelMode", v.name).apply()

    var stepFrames: Int
        get() = sp.getInt("stepFrames", 2)
        set(v) = sp.edit().putInt("stepFrames", v).apply()

    var pressFrames: Int
        get() = sp.getInt("pressFrames", 4)
        set(v) = sp.edit().putInt("pressFrames", v).apply()

    var rapidFire: Boolean
        get() = sp.getBoolean("rapidFire", true)
        set(v) = sp.edit().putBoolean("rapidFire", v).apply()

    var soundOn: Boolean
        get() = sp.getBoolean("soundOn", true)
        set(v) = sp.edit().putBoolean("soundOn", v).apply()

    var volume: Float
        get() = sp.getFloat("volume", 1f)
        set(v) = sp.edit().putFloat("volume", v).apply()

    var chatBubbles: Boolean
        get() = sp.getBoolean("chatBubbles", true)
        set(v) = sp.edit().putBoolean("chatBubbles", v).apply()

    var chatFilter: Boolean
        get() = sp.getBoolean("chatFilter", true)
        set(v) = sp.edit().putBoolean("chatFilter", v).apply()

    var voices: Boolean
        get() = sp.getBoolean("voices", true)
        set(v) = sp.edit().putBoolean("voices", v).apply()

    var voiceVolume: Float
        get() = sp.getFloat("voiceVolume", 1f)
        set(v) = sp.edit().putFloat("voiceVolume", v).apply()

    var micOpen: Boolean
        get() = sp.getBoolean("micOpen", true)
        set(v) = sp.edit().putBoolean("micOpen", v).apply()

    var mutedPlayers: Set<String>
        get() = sp.getStringSet("mutedPlayers", null)?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("mutedPlayers", v).apply()

    // The default URL is not stored, so a blank or missing value falls back to it.
    var libraryUrl: String
        get() = sp.getString("libraryUrl", null)?.takeIf { it.isNotBlank() }
            ?: Library.DEFAULT_URL
        set(v) {
            // putString with null removes the key, so the getter's fallback applies afterwards.
            sp.edit()
                .putString("libraryUrl", if (v == Library.DEFAULT_URL) null else v)
                .apply()
        }

    var libraryKey: String?
        get() = sp.getString("libraryKey", null)
        set(v) = sp.edit().putString("libraryKey", v).apply()

    fun librarySet(file: String): String? = sp.getString("lib.$file", null)
    fun setLibrarySet(file: String, set: String?) = sp.edit().putString("lib.$file", set).apply()

    var problemReports: Boolean
        get() = sp.getBoolean("problemReports", true)
        set(v) = sp.edit().putBoolean("problemReports", v).apply()

    var detectInfo: Boolean
        get() = sp.getBoolean("detectInfo", false)
        set(v) = sp.edit().putBoolean("detectInfo", v).apply()

    var screen: ScreenMode
        get() = runCatching { ScreenMode.valueOf(sp.getString("screen", null)!!) }
            .getOrDefault(ScreenMode.WIDE)
        set(v) = sp.edit().putString("screen", v.name).apply()

    // Layout tweaks are stored as JSON per key: each id maps to [dx, dy, scale].
    fun tweaks(key: String): Map<String, HudView.Tweak> {
        // Runs before reading, so a layout saved under an old version is never decoded.
        forgetOldLayouts()
        val raw = sp.getString("layout.$key", null) ?: return emptyMap()
        // Example: {"a":[10,-5,1.2]} gives "a" to Tweak(10f, -5f, 1.2f); one malformed entry, such
        // as an array shorter than three, makes the whole result empty rather than partial.
        return runCatching {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { id ->
                val a = o.getJSONArray(id)
                HudView.Tweak(a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.getDouble(2).toFloat())
            }
        }.getOrDefault(emptyMap())
    }

    // Drops every saved layout once while the stored layout version is below 3.
    private fun forgetOldLayouts() {
        // A missing version counts as 1, so a fresh install also passes through one purge, which
        // then records the current version and makes later calls return here.
        if (sp.getInt("layoutVersion", 1) >= LAYOUT_VERSION) return
        val e = sp.edit()
        // The removals and the version bump share one editor, so they are applied together.
        sp.all.keys.filter { it.startsWith("layout.") }.forEach { e.remove(it) }
        e.putInt("layoutVersion", LAYOUT_VERSION).apply()
    }

    fun setTweaks(key: String, tweaks: Map<String, HudView.Tweak>) {
        forgetOldLayouts()
        val o = JSONObject()
        tweaks.forEach { (id, t) ->
            o.put(id, org.json.JSONArray().put(t.dx.toDouble()).put(t.dy.toDouble()).put(t.scale.toDouble()))
        }
        // The whole map replaces the stored value; ids not in tweaks are dropped.
        sp.edit().putString("layout.$key", o.toString()).apply()
    }

    var lastGame: String?
        get() = sp.getString("lastGame", null)
        set(v) = sp.edit().putString("lastGame", v).apply()

    var openRooms: Boolean
        get() = sp.getBoolean("openRooms", true)
        set(v) = sp.edit().putBoolean("openRooms", v).apply()

    // A random id generated on first use and then kept.
    val deviceId: String
        get() = sp.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("deviceId", it).apply()
        }

    // Comma-separated ids per game; missing or empty slots come back as null.
    fun team(gameId: String, size: Int): List<String?> {
        // A missing key reads as "", which splits into one empty field, so every slot comes back
        // null. Example: "a,,c" with size 4 gives [a, null, c, null]; stored ids beyond size are
        // ignored.
        val ids = sp.getString("team.$gameId", "")!!.split(",")
        return List(size) { ids.getOrNull(it)?.ifEmpty { null } }
    }

    fun setTeam(gameId: String, ids: List<String?>) {
        // Nulls are written as empty fields, which team() reads back as null, keeping slot
        // positions.
        sp.edit().putString("team.$gameId", ids.joinToString(",") { it ?: "" }).apply()
    }

    /**
     * Defaults to slot 0 when no index has been saved for the game.
     */
    fun active(gameId: String): Int = sp.getInt("active.$gameId", 0)
    fun setActive(gameId: String, index: Int) = sp.edit().putInt("active.$gameId", index).apply()

    fun customMoves(key: String): List<Move>? {
        val raw = sp.getString("moves.$key", null) ?: return null
        // A missing "name" or "cmd" in any entry, or unparsable JSON, yields null, the same result
        // as no saved moves; type falls back to "special" and note to optString's empty string.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                Move(o.getString("name"), o.getString("cmd"), o.optString("type", "special"), o.optString("note"))
            }
        }.getOrNull()
    }

    /** null removes the saved moves for that key. */
    fun setCustomMoves(key: String, moves: List<Move>?) {
        if (moves == null) {
            sp.edit().remove("moves.$key").apply()
        } else {
            val a = JSONArray()
            moves.forEach {
                a.put(JSONObject().put("name", it.name).put("cmd", it.cmd).put("type", it.type).put("note", it.note))
            }
            sp.edit().putString("moves.$key", a.toString()).apply()
        }
    }
}
