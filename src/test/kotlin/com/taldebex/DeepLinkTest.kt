/*
 * Checks that an invite link opens the app already joined to the online room the link names. The
 * test writes a one-entry zip for a game, hosts a room as Ann from it, then wipes the app so it
 * starts as Bob with no session. It fires the link, waits for Netplay to report the joined room,
 * and expects MainActivity to have started GameActivity in netplay mode.
 */
package com.taldebex

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.taldebex.core.GAMES
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun newPlayer() = OnlineStandIn.freshApp()

    @Test
    fun anInviteLinkOpensTheAppJoinedToTheRoom() {
        val context = OnlineStandIn.context
        // A game that isn't Neo Geo, so no BIOS zip has to be placed beside its set.
        val game = GAMES.first { !it.neoGeo }
        val set = game.sets.first()
        // One entry whose bytes are the set's name; the fingerprint of this zip is what the host
        // announces for the room.
        ZipOutputStream(RomStore(context).file("$set.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("$set.bin")); zip.write(set.toByteArray()); zip.closeEntry()
        }
        // Ann hosts online, then the app becomes Bob's: nothing of Ann's session is left for it.
        val host = Online.rooms(context).host("Ann", set, game.title, RomStore(context).fingerprint("$set.zip")!!, 0L, 2, device = "ann")
        OnlineStandIn.freshApp()
        // Clearing the "online" preferences as well leaves Bob without Ann's stored session.
        context.getSharedPreferences("online", 0).edit().clear().commit()

        val link = Intent(Intent.ACTION_VIEW, Uri.parse(joinLink(host.code)))
        // Checks that the manifest routes the link to MainActivity, not only that an explicit
        // launch works.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val main = ActivityScenario.launch<MainActivity>(link.setClass(context, MainActivity::class.java))
        // Polls for up to 20 seconds until the link has been turned into a joined room.
        compose.waitUntil(20_000) { Netplay.online != null }
        compose.waitForIdle()

        assertEquals(host.code, Netplay.online!!.code)
        main.onActivity {
            // Joining makes MainActivity start the game screen; the netplay extra marks it as an
            // online match.
            val started = shadowOf(it).nextStartedActivity
            assertEquals(GameActivity::class.java.name, started.component?.className)
            assertTrue(started.getBooleanExtra("netplay", false))
        }
        // Both ends are closed so neither room outlives the test.
        Netplay.online!!.close()
        host.close()
    }
}
