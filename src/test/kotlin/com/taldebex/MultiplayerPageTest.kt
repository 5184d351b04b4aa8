package com.taldebex

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    @Before fun newPlayer() = OnlineStandIn.freshApp()

    // Hosting on the LAN beacons to every interface, so the page is run on its online path.
    @Test
    fun hostingOnlineHandsTheRoomToTheGameScreen() {
        val game = GAMES.first { !it.neoGeo }
        val set = game.sets.first()
        ZipOutputStream(RomStore(OnlineStandIn.context).file("$set.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("$set.bin")); zip.write(set.toByteArray()); zip.closeEntry()
        }
        OnlineStandIn.internet()
        var played: Game? = null
        compose.setContent { MultiplayerPage(pendingCode = null, onBack = {}, onPlay = { played = it }) }

        compose.onNodeWithText("HOST ONLINE").performClick()
        compose.onNodeWithText(game.title).performClick()
        compose.waitUntil(20_000) { played != null }

        assertEquals(game, played)
        val online = Netplay.online!!
        assertSame(online.room, Netplay.room)
        assertSame(online, online.room.internet)
        assertEquals(set, online.room.set)
        online.close()
    }
}
