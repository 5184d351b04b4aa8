/*
 * Tests the friends flow between this device's player and a second player, Ann, who is driven
 * straight through her own client. In the first test the device adds Ann by her code on the
 * multiplayer page. Ann then accepts and reports her presence, and the page has to show her as
 * online. In the second test Ann invites the device's player to a room. The invite must appear on
 * the home screen, and turning it down must also remove it from the stored invites.
 */
package com.taldebex

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.taldebex.core.online.Friend
import com.taldebex.core.online.SupabaseRooms
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule val compose = createComposeRule()

    @Before fun newPlayer() = OnlineStandIn.freshApp()

    @Test
    fun twoPlayersBecomeFriendsByCodeAndSeeEachOther() {
        val ann = OnlineStandIn.Player("Ann")
        OnlineStandIn.internet()
        compose.setContent { MultiplayerPage(pendingCode = null, onBack = {}, onPlay = {}) }
        // On timeout the semantics tree is printed into the error, so a failure shows what the
        // page actually displayed.
        runCatching { compose.waitUntil(20_000) { compose.onAllNodesWithText("Add a friend").fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError(compose.onRoot().printToString(), it) }

        // The code is typed in groups of four separated by spaces (for example "ABCD EFGH"), so
        // the field must accept spaced input.
        compose.onNode(hasSetTextAction() and hasText("Add a friend")).performTextInput(ann.code.chunked(4).joinToString(" "))
        compose.onNodeWithText("ADD").performClick()
        // This text means the request was sent and is waiting on Ann.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Asked: waiting for them").fetchSemanticsNodes().isNotEmpty() }

        // Ann sees the request, takes it, and is about.
        val me = ann.friends.list().single()
        assertEquals(Friend.Status.INCOMING, me.status)
        ann.friends.answer(me.id, true)
        // Ann reports her presence with both arguments null, which is enough for the page to see
        // her.
        ann.friends.presence(null, null)
        assertEquals(Friend.Status.FRIEND, ann.friends.list().single().status)
        // Ann's entry for the new friend carries the name from this device's account profile.
        assertEquals(Online.account(OnlineStandIn.context).profile()!!.name, ann.friends.list().single().name)

        // Moves the test clock on 20 seconds so that any timed refresh on the page comes due
        // before the wait.
        compose.mainClock.advanceTimeBy(20_000)
        compose.waitUntil(20_000) {
            // Matches the "Online" label placed next to Ann's name, not any other "Online" text on
            // the page.
            compose.onAllNodes(hasText("Online") and hasAnySibling(hasText("Ann"))).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class FriendsInviteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun newPlayer() = OnlineStandIn.freshApp()

    @Test
    fun anInviteShowsOnTheHomePageUntilItIsTurnedDown() {
        val ann = OnlineStandIn.Player("Ann")
        val context = OnlineStandIn.context
        // The device's account is synced as Bob before he can send a request.
        Online.account(context).sync("Bob")
        Online.friends(context).request(ann.code)
        // Ann accepts the only entry she has, which is Bob's request.
        ann.friends.answer(ann.friends.list().single().id, true)
        val bob = ann.friends.list().single()
        // Ann opens a room for kof98 straight through the backend, with no game screen.
        val room = SupabaseRooms(ann.supa).create("kof98", 1L, 2L, 2, false)
        ann.friends.invite(bob.id, room)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Ann invites you").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Turn down").performClick()
            compose.onNodeWithText("Ann invites you").assertDoesNotExist()
            // The card being gone is not enough; the stored invite list must also become empty.
            compose.waitUntil(20_000) { loadInvites(context) == emptyList<Any>() }
        }
    }
}
