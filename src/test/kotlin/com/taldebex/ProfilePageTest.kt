package com.taldebex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.taldebex.core.online.Account
import com.taldebex.core.online.KeyValue
import com.taldebex.core.online.Supabase
import com.taldebex.core.online.SupabaseFriends
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ProfilePageTest {
    @get:Rule val compose = createComposeRule()

    @Before fun newPlayer() = OnlineStandIn.freshApp()

    @Test
    fun firstOpenMakesAGuestAccountAndSavesItsName() {
        compose.setContent { ProfileDialog(onBack = {}) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Saved online").fetchSemanticsNodes().isNotEmpty() }
        val account = Online.account(OnlineStandIn.context)
        val code = account.profile()!!.friendCode!!
        compose.onNodeWithText(code.chunked(4).joinToString(" ")).assertExists()

        compose.onNode(hasSetTextAction()).performTextReplacement("  Ann   Lee ")
        compose.onNodeWithText("SAVE").performClick()
        compose.waitUntil(15_000) { account.profile()?.let { it.name == "Ann Lee" && !it.pending } == true }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Saved online").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Ann Lee") and !hasSetTextAction()).assertExists()
        // Nothing is left to push on the next resume.
        assertFalse(account.dirty())
    }
}

/**
 * The backend stand-in for the tests, started once per run on 127.0.0.1, with BuildConfig's
 * SUPABASE_URL pointed at it, and another player who signs in without the app.
 */
internal object OnlineStandIn {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The stand-in this run started, whose received reports a test can read. */
    var backend: Backend? = null

    val url: String by lazy {
        // The run names the address (SUPABASE_URL, set by the pom). BuildConfig reads the setting
        // once, so a stand-in must answer wherever it points.
        val at = URI(BuildConfig.SUPABASE_URL)
        assumeTrue("BuildConfig points at ${at.host}, not a stand-in", at.host == "127.0.0.1")
        val up = runCatching { Socket().use { it.connect(InetSocketAddress(at.host, at.port), 500) } }.isSuccess
        if (!up) backend = Backend(at.port).start()
        BuildConfig.SUPABASE_URL
    }

    /** Forgets the app's signed-in player, so a test starts as a new one. */
    fun freshApp() {
        url
        for (name in listOf("account", "supabase")) {
            Online::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Netplay.room = null
        Netplay.online = null
    }

    /** The phone reports a network with checked internet. */
    fun internet() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(internetNow(cm))
    }

    /** Another player on their own phone: signed in, named, with a friend code. */
    class Player(name: String) {
        private val store = object : KeyValue {
            val map = HashMap<String, String>()
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
        }
        val supa = Supabase(url, BuildConfig.SUPABASE_KEY, store)
        val account = Account(supa, store).apply { sync(name); edit(name, 3); sync(name) }
        val code: String = account.profile()!!.friendCode!!
        val friends = SupabaseFriends(supa)
        init { assertEquals(name, account.profile()!!.name) }
    }
}
