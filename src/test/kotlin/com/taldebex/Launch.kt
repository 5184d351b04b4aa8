package com.taldebex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: the host's part only. Android here is Robolectric: it starts
 * ArcadeApp and MainActivity with the online backend stand-in answering where SUPABASE_URL points
 * (the pom's default, or -DSUPABASE_URL=http://127.0.0.1:<port>; started there if none answers),
 * imports the zips of -Droms=<folder> as the file picker would, taps -Dtap=<text> on the home
 * screen (PLAY, say) and runs the game it starts in GameActivity, and writes each screen to
 * target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        OnlineStandIn.url
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        System.getProperty("roms")?.let { dir ->
            File(dir).listFiles()?.sorted()?.forEach { println("${it.name}: ${RomStore(app).import(Uri.fromFile(it))}") }
        }
        val home = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        home.onActivity { shot(it, "home") }
        val text = System.getProperty("tap") ?: return
        compose.onAllNodesWithText(text).onFirst().performClick()
        var started: Intent? = null
        home.onActivity { started = shadowOf(it).nextStartedActivity }
        val intent = started ?: return println("$text started no game")
        ActivityScenario.launch<GameActivity>(intent).onActivity { game ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            shot(game, "game")
        }
    }
}

/** Writes what [activity]'s window shows to target/screenshots/[name].png (native graphics). */
internal fun shot(activity: Activity, name: String) {
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val png = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("${activity.javaClass.simpleName} -> $png")
}
