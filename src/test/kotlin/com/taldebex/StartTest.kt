/*
 * Builds ROM zips whose entries pass the ROM database's CRC check, and runs the home screen
 * through three starts. The first start is a new user with nothing installed. The second has the
 * BIOS and a game installed, with that game recorded as last played. The third follows a crash
 * recorded by the installed handler. The zips are built by bytesWithCrc, which makes four data
 * bytes whose CRC-32 equals the recorded value, and romZip, which writes one such entry for each
 * file listed for a set.
 */
package com.taldebex

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldebex.core.romSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Four bytes whose CRC-32 is [crc]: the CRC register run backwards from the value wanted. */
internal fun bytesWithCrc(crc: String): ByteArray {
    // CRC-32 ends by inverting its register, so the final register is the wanted CRC inverted. The
    // mask drops the upper bits that inv sets on the Long.
    var r = crc.toLong(16).inv() and 0xFFFFFFFFL
    // Each of the 32 forward steps shifts right and xors the reflected polynomial when a 1 bit
    // falls out. A set top bit therefore marks a step that used the polynomial, and undoing it
    // restores a low bit of 1.
    repeat(32) {
        r = if (r and 0x80000000L != 0L) ((r xor 0xEDB88320L) shl 1 or 1) and 0xFFFFFFFFL
        else (r shl 1) and 0xFFFFFFFFL
    }
    // The forward run starts from all ones xored with the data, so xoring again leaves the data.
    // For example, CRC FFFFFFFF gives a register of 0, which stays 0 through every step, so the
    // result is four 0xFF bytes.
    val v = r xor 0xFFFFFFFFL
    // The low byte comes first, matching the order in which CRC-32 consumes the register.
    return ByteArray(4) { (v shr 8 * it).toByte() }
}

/** A zip at [to] holding a file with the recorded CRC for each file the ROM database lists for [set]. */
internal fun romZip(set: String, to: File): File = to.also { f ->
    val files = if (set == "neogeo") com.taldebex.core.BIOS_SET.files else romSet(set)!!.files
    ZipOutputStream(f.outputStream()).use { zip ->
        files.forEach { zip.putNextEntry(ZipEntry(it.name)); zip.write(bytesWithCrc(it.crc)); zip.closeEntry() }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The rule is empty because ActivityScenario launches MainActivity, which sets its own
     * content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewUserSeesGetStartedTheChipsAndTheSetupCard() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Button labels show in capitals, so the text is upper-cased before matching.
        compose.onNodeWithText("Get started".uppercase()).assertExists()
        compose.onNodeWithText("ADD BIOS").assertExists()
        // The chips; the setup card's steps have LIBRARY and ADD buttons too.
        listOf("LIBRARY", "2 PLAYER", "BIOS").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
        compose.onNodeWithText("Two steps to your first game").assertExists()
        compose.onNodeWithText("The King of Fighters").assertExists()
        compose.onNodeWithContentDescription("Profile").assertExists()
        scenario.onActivity { shot(it, "home") }
    }

    @Test
    fun theLastGamePlayedIsContinuedFromTheHero() {
        val roms = RomStore(context)
        // With both the BIOS and the game present and matching their CRCs, kof2002 counts as
        // installed, and lastGame makes it the hero's game.
        romZip("neogeo", roms.file("neogeo.zip")); romZip("kof2002", roms.file("kof2002.zip"))
        Prefs(context).lastGame = "kof2002"
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("LAST PLAYED").assertExists()
        compose.onNodeWithText("CONTINUE").performClick()
        // Robolectric records the started intent instead of opening GameActivity, so its extras
        // can be checked directly.
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivity
            assertEquals(GameActivity::class.java.name, started.component?.className)
            assertEquals("kof2002", started.getStringExtra("game"))
            assertEquals("kof2002", started.getStringExtra("set"))
        }
    }

    @Test
    fun aCrashOnTheLastRunIsOfferedAndShared() {
        // ArcadeApp put CrashLog's handler in when the application started.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("The app stopped last time").assertExists()
        compose.onNodeWithText("SHARE DETAILS").performClick()
        scenario.onActivity { a ->
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, "IllegalStateException: boom" in text)
        }
        // Sharing the details dismisses the crash card.
        compose.onNodeWithText("The app stopped last time").assertDoesNotExist()
    }
}
