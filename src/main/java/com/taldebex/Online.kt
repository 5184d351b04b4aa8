package com.taldebex

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.taldebex.core.net.NetLog
import com.taldebex.core.online.Account
import com.taldebex.core.online.FriendServer
import com.taldebex.core.online.KeyValue
import com.taldebex.core.online.OnlineRooms
import com.taldebex.core.online.ProblemReports
import com.taldebex.core.online.RealtimeSignaling
import com.taldebex.core.online.RelayServers
import com.taldebex.core.online.Reports
import com.taldebex.core.online.Supabase
import com.taldebex.core.online.SupabaseFriends
import com.taldebex.core.online.SupabaseRooms
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Process-wide online services, created once.
 *
 * It pairs a [Supabase]-backed service (rooms, friends, reports) with
 * [RealtimeSignaling] and the server-fetched [RelayServers], and hands out an
 * [OnlineRooms] that connects peers over [AndroidRtc].
 */
object Online {
    /**
     * Volatile so the unlocked read in account() sees a fully built instance. Set after supabase,
     * so a non-null account means supabase is already set.
     */
    @Volatile private var account: Account? = null
    @Volatile private var supabase: Supabase? = null

    /** Shared account, created lazily together with the client under everything below. */
    fun account(context: Context): Account = account ?: synchronized(this) {
        account ?: run {
            // The application context keeps this singleton from holding on to an Activity.
            val store = PrefsStore(context.applicationContext
                .getSharedPreferences("online", Context.MODE_PRIVATE))
            val client = Supabase(
                url = BuildConfig.SUPABASE_URL,
                key = BuildConfig.SUPABASE_KEY,
                store = store,
            )
            // Assigned before account, so any caller that gets past account() finds supabase
            // non-null.
            supabase = client
            Account(client, store).also { account = it }
        }
    }

    fun rooms(context: Context): OnlineRooms {
        account(context)
        // Not null here because account(context) above sets it first.
        val client = supabase!!
        // The relay provider fetches once when the provider is called, then returns svc::get so
        // later lookups reuse that same instance.
        return OnlineRooms(
            server = SupabaseRooms(client),
            rtc = AndroidRtc.get(context),
            signaling = { code, me -> RealtimeSignaling(client, code, me) },
            iceServers = { code -> RelayServers(client, code).let { svc -> svc.get(); svc::get } },
        )
    }

    /** The friend server. */
    fun friends(context: Context): FriendServer {
        account(context)
        return SupabaseFriends(supabase!!)
    }

    /** Signed in with a profile that is no longer pending. */
    fun signedIn(context: Context): Boolean = account(context).profile()?.pending == false

    /** The problem-report inbox. */
    fun reports(context: Context): Reports {
        account(context)
        return Reports(supabase!!)
    }

    // ---- Auto problem reports ------------------------------------------
    // Phone-side failures are sent as problem reports with the network log attached.

    private val lastProblem = ConcurrentHashMap<String, Long>()

    /**
     * Best-effort, never throws, never touches the UI: sends one report built off
     * the calling thread and returns immediately. Only sent when the user's
     * problem-report setting is on and they are signed in, with per-[kind]
     * throttling.
     */
    fun reportProblem(context: Context, kind: String, room: String?,
                      error: Throwable? = null, reason: String? = null) {
        val app = context.applicationContext
        // The setting is checked before the throttle, so a report skipped while the setting is off
        // does not start a cooldown.
        if (!Prefs(app).problemReports) return
        val now = System.currentTimeMillis()
        val last = lastProblem[kind]
        // With a 2-minute gap, a report at 0s passes, the same kind at 90s is dropped, and at 120s
        // it passes again.
        if (last != null && now - last < PROBLEM_EVERY_MS) return
        // The time is stamped before the sign-in check, so an attempt while signed out still
        // blocks that kind for 2 minutes.
        lastProblem[kind] = now
        // Snapshot the network log on the calling thread — it keeps moving.
        val netLog = NetLog.dump()
        // A daemon thread does not keep the process alive, and the sign-in lookup runs off the
        // caller.
        Thread {
            try {
                if (!signedIn(app)) return@Thread
                account(app)
                ProblemReports(supabase!!).send(
                    kind = kind,
                    app = runCatching { emulatorBuild(app) }.getOrNull(),
                    phone = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
                    room = room,
                    error = error?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: reason,
                    log = netLog,
                )
            } catch (_: Throwable) {
                // Reporting must never itself become a crash.
            }
        }.apply { name = "problem-report"; isDaemon = true }.start()
    }

    /** Minimum gap between two automatic reports of the same kind. */
    private const val PROBLEM_EVERY_MS = 2 * 60_000L

    /** "Player 4812" — a friendly default name. */
    fun defaultName(): String = "Player " + (1000..9999).random()

    /**
     * The local player's display name: the profile name when there is one,
     * otherwise the phone's model name, otherwise "Player".
     */
    fun playerName(context: Context): String =
        account(context).profile()?.name
            ?: Build.MODEL?.takeIf { it.isNotBlank() }
            ?: "Player"

    /** SharedPreferences as the [KeyValue] store behind [Supabase] and [Account]. */
    private class PrefsStore(private val sp: SharedPreferences) : KeyValue {
        override fun get(key: String): String? = sp.getString(key, null)
        override fun put(key: String, value: String?) {
            val editor = sp.edit()
            if (value == null) editor.remove(key) else editor.putString(key, value)
            // The put returns only after the value is written, which blocks the calling thread.
            editor.commit() // synchronous
        }
    }
}
