/*
 * Tests the remote library page against a real server started over a temporary folder. The test
 * points the page at the server and checks that a wrong key is refused. With the right key it
 * lists both zips and downloads them all. The downloaded zips must be added under their set names,
 * and the library's file name must be recorded against the set. The server is stopped in a finally
 * block so a failed step doesn't leave it running.
 */
package com.taldebex

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import library.startLibrary
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dir = TemporaryFolder()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The wait is longer than on the home screen, since downloads and imports run across a socket.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theLibraryAsksForItsKeyListsItsZipsAndDownloadsThemAll() {
        // "KOF 97.zip" deliberately differs from the set name, so the import must identify it by
        // its contents.
        romZip("neogeo", dir.root.resolve("neogeo.zip")); romZip("kof97", dir.root.resolve("KOF 97.zip"))
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = startLibrary(0, dir.root, "right key")
        try {
            ActivityScenario.launch(MainActivity::class.java)
            // Takes the first LIBRARY node when several nodes show that text.
            compose.onAllNodesWithText("LIBRARY")[0].performClick()
            compose.onNodeWithText("Use another library").performScrollTo().performClick()
            // Replacement, not input, so any default address in the field is overwritten.
            compose.onNode(hasSetTextAction() and hasText("Library address")).performTextReplacement("http://127.0.0.1:${server.address.port}")
            compose.onNode(hasSetTextAction() and hasText("Key")).performTextReplacement("wrong key")
            // Scrolls first because the button may be off-screen on the form.
            compose.onNodeWithText("UNLOCK").performScrollTo().performClick()
            waitFor("The library didn't accept the key")

            compose.onNode(hasSetTextAction() and hasText("Key")).performTextReplacement("right key")
            compose.onNodeWithText("UNLOCK").performScrollTo().performClick()
            // The listing shows files by the names the server serves them under.
            waitFor("KOF 97.zip")
            // neogeo.zip is listed under its BIOS title rather than its file name.
            compose.onNodeWithText("Neo Geo BIOS").assertExists()
            compose.onNodeWithText("DOWNLOAD ALL").performClick()
            waitFor("Added KOF '97")
            waitFor("Neo Geo BIOS added.")
            val roms = RomStore(context)
            assertTrue(roms.has("neogeo.zip") && roms.has("kof97.zip"))
            // The library's file name is remembered as belonging to set kof97.
            assertTrue(Prefs(context).librarySet("KOF 97.zip") == "kof97")
        } finally {
            // stop(0) shuts the server down at once, whether the test passed or failed.
            server.stop(0)
        }
    }
}
