package com.taldebex

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taldebex.core.GAMES
import com.taldebex.core.Game
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiplayerPageTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Clears the cached account and backend client in Online and both Netplay fields, so no room
     * or session from an earlier test carries over.
     */
    @Before fun newPlayer() = OnlineStandIn.freshApp()

    // Hosting on the LAN beacons to every interface, so the page is run on its online path.
    @Test
    fun hostingOnlineHandsTheRoomToTheGameScreen() {
        // The first game not flagged neoGeo is used, and only its first set gets a zip.
        val game = GAMES.first { !it.neoGeo }
        val set = game.sets.first()
        // The zip's single entry holds the set name's own bytes, which is enough for the page to
        // list the game as playable here.
        ZipOutputStream(RomStore(OnlineStandIn.context).file("$set.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("$set.bin")); zip.write(set.toByteArray()); zip.closeEntry()
        }
        OnlineStandIn.internet()
        var played: Game? = null
        // onPlay stores the game it is handed, so the wait below ends once the page has opened a
        // room and passed the game on.
        compose.setContent { MultiplayerPage(pendingCode = null, onBack = {}, onPlay = { played = it }) }

        compose.onNodeWithText("HOST ONLINE").performClick()
        compose.onNodeWithText(game.title).performClick()
        compose.waitUntil(20_000) { played != null }

        assertEquals(game, played)
        // The online session, Netplay.room and the room's own internet link must all point at the
        // same objects for the game screen to find its room.
        val online = Netplay.online!!
        assertSame(online.room, Netplay.room)
        assertSame(online, online.room.internet)
        assertEquals(set, online.room.set)
        // Closing the session keeps its room from outliving the test.
        online.close()
    }

    // A failed join reaches the problem reports only while the page's switch leaves them on.
    @Test
    fun aFailedJoinIsReportedOnlyWhileTheSwitchIsOn() {
        // Signs in a named account first, so joining can reach the backend.
        Online.account(OnlineStandIn.context).sync("Ann")
        OnlineStandIn.internet()
        (Online::class.java.getDeclaredField("lastProblem").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val problems = OnlineStandIn.backend!!.problems
        compose.setContent { MultiplayerPage(pendingCode = null, onBack = {}, onPlay = {}) }
        // Types a code, submits it through the keyboard action, waits for the failure dialog and
        // dismisses it with OK.
        fun joinMissing(code: String) {
            compose.onNode(hasSetTextAction() and hasText("Room code")).performTextReplacement(code)
            compose.onNode(hasSetTextAction() and hasText("Room code")).performImeAction()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("OK").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("OK").performClick()
        }
        // The second toggleable node on the page is taken as the reports switch.
        val reportsSwitch = compose.onAllNodes(isToggleable())[1]

        // The first click turns reports off, which the page confirms with its notice.
        reportsSwitch.performScrollTo().performClick()
        compose.onNodeWithText("Nothing is sent when a room fails").assertExists()
        joinMissing("AAA-111")
        reportsSwitch.performScrollTo().performClick()
        // The switch was clicked back on, so this failure should be sent.
        joinMissing("BBB-222")
        // Reports carry the room code without its dash, as a JSON string, hence the quotes.
        compose.waitUntil(20_000) { synchronized(problems) { problems.any { it["room"].toString() == "\"BBB222\"" } } }
        // Keeping only entries with either code shows that AAA111, which failed while the switch
        // was off, was never sent.
        assertEquals(listOf("\"BBB222\""), synchronized(problems) { problems.map { it["room"].toString() } }.filter { "111" in it || "222" in it })
    }
}
