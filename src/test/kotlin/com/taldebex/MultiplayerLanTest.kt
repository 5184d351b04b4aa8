package com.taldebex

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taldebex.core.GAMES
import com.taldebex.core.Game
import java.io.File
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Hosting on this Wi-Fi beacons to every interface, so the page's LAN path runs in a second JVM
 * inside a network namespace that this test makes, with a veth pair of its own (10.9.0.1/24):
 * JUnitCore runs [MultiplayerLanRun] there.
 */
class MultiplayerLanTest {
    @Test fun aRoomHostedOnTheWifiIsListedNearbyAndJoined() {
        assumeTrue("needs unshare", File("/usr/bin/unshare").exists())
        assumeTrue("may not make a network namespace here", ProcessBuilder("unshare", "-n", "true").start().waitFor() == 0)
        val java = ProcessHandle.current().info().command().get()
        val settings = System.getProperties().stringPropertyNames()
            .filter { it.startsWith("robolectric.") || it == "SUPABASE_URL" }.map { "-D$it=${System.getProperty(it)}" }
        val setUp = "ip link set lo up && ip link add v0 type veth peer name v1 && ip addr add 10.9.0.1/24 brd + dev v0 " +
            "&& ip link set v0 up && ip link set v1 up && exec \"$0\" \"$@\""
        val log = File.createTempFile("multiplayer-lan", ".log").apply { deleteOnExit() }
        val run = ProcessBuilder(
            listOf("unshare", "-n", "sh", "-c", setUp, java, "-Xmx2g", "-cp", System.getProperty("java.class.path")) +
                settings + listOf("org.junit.runner.JUnitCore", MultiplayerLanRun::class.java.name),
        ).redirectErrorStream(true).redirectOutput(log).start()
        if (!run.waitFor(240, TimeUnit.SECONDS)) run.destroyForcibly().waitFor()
        val out = log.readText()
        assertTrue(out, out.lines().any { it.startsWith("joined ") })
        assertEquals(out, 0, run.exitValue())
    }
}

/** Run by [MultiplayerLanTest] inside its network namespace (not by surefire: the name ends otherwise). */
@RunWith(RobolectricTestRunner::class)
class MultiplayerLanRun {
    @get:Rule val compose = createComposeRule()

    @Test fun hostAndJoinFromTheNearbyList() {
        // Beacons go out only where every interface is this namespace's own.
        val up = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.map { it.name }
        check(up.all { it == "v0" || it == "v1" }) { "not in the test's namespace: $up" }
        OnlineStandIn.freshApp()
        val game = GAMES.first { !it.neoGeo }
        val set = game.sets.first()
        ZipOutputStream(RomStore(OnlineStandIn.context).file("$set.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("$set.bin")); zip.write(set.toByteArray()); zip.closeEntry()
        }
        var played: Game? = null
        compose.setContent { MultiplayerPage(pendingCode = null, onBack = {}, onPlay = { played = it }) }

        compose.onNodeWithText("HOST A ROOM").performClick()
        compose.onNodeWithText(game.title).performClick()
        compose.waitUntil(20_000) { played != null }
        val host = Netplay.room!!
        assertTrue(host.isOwner)

        // The page hears the room's beacon, as a second phone's would: its nearby list shows it, a tap joins.
        played = null
        compose.waitUntil(10_000) { compose.onAllNodesWithText(game.fullTitle).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(game.fullTitle).performClick()
        compose.waitUntil(20_000) { played != null }
        val joined = Netplay.room!!
        assertFalse(joined.isOwner)
        assertEquals(1, host.members.size)
        println("joined ${joined.title}")
        joined.close()
        host.close()
    }
}
