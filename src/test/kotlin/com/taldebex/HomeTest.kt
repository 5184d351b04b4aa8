/*
 * Drives MainActivity's home screen through picking files and removing games. The pick helper
 * takes the document-picker request the last tap opened and answers it with a local file's URI.
 * The first test adds a BIOS, refuses a non-zip with a toast, adds a ROM with an unrelated file
 * name, and then plays it. The second test shows that a long press names the dependent sets before
 * removing only the chosen zip.
 */
package com.taldebex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dir = TemporaryFolder()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Waits up to 10 seconds for any node containing the text as a substring.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the document picker the last tap opened with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { a ->
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // Delivers RESULT_OK with the file's URI, as the system picker would.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aPickedBiosAndRomAreCheckedAndAddedAndANonZipIsTurnedAway() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val roms = RomStore(context)
        compose.onNodeWithText("BIOS").performClick()
        compose.onNodeWithText("CHOOSE FILE").performClick()
        // The file is called bios.zip, yet it is stored as neogeo.zip.
        pick(scenario, romZip("neogeo", dir.root.resolve("bios.zip")))
        waitFor("Neo Geo BIOS added.")
        compose.onNodeWithText("OK").performClick()
        assertTrue(roms.has("neogeo.zip"))

        // A file that isn't a zip is refused in a toast, and the next pick still goes through.
        compose.onNodeWithText("BIOS").performClick()
        compose.onNodeWithText("CHOOSE FILE").performClick()
        pick(scenario, dir.root.resolve("notes.txt").apply { writeText("not a zip") })
        // The main looper is idled inside the wait because the toast is posted to the main thread.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == "That file isn't a zip"
        }

        // Requiring a long-click action singles out the game's tile among the nodes with the same
        // title.
        compose.onNode(hasText("KOF '97") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).performClick()
        compose.onNodeWithText("CHOOSE FILE").performClick()
        // "any name.zip" is still stored as kof97.zip: the set is told by its contents, not its
        // name.
        pick(scenario, romZip("kof97", dir.root.resolve("any name.zip")))
        waitFor("Added KOF '97")
        assertTrue(roms.has("kof97.zip"))
        compose.onAllNodesWithText("PLAY").onLast().performClick()
        // The started intent's game extra proves that PLAY launched the newly added set.
        scenario.onActivity { a -> assertEquals("kof97", shadowOf(a).nextStartedActivity.getStringExtra("game")) }
    }

    @Test
    fun aLongPressRemovesAGameAfterNamingTheOnesThatNeedIt() {
        val roms = RomStore(context)
        // kof97pls relies on kof97's files, which the removal dialog has to mention.
        romZip("kof97", roms.file("kof97.zip")); romZip("kof97pls", roms.file("kof97pls.zip"))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("KOF '97") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("KOF '97 Plus uses files from it", substring = true).assertExists()
        compose.onNodeWithText("REMOVE").performClick()
        assertFalse(roms.has("kof97.zip"))
        // Removing kof97 leaves the set that depends on it in place.
        assertTrue(roms.has("kof97pls.zip"))
    }
}
