/*
 * Runs GameActivity under Robolectric on fake set zips placed in RomStore's folder. The tests step
 * the main looper in 16 ms frames. They check that a game runs alone and records the last game.
 * They check that a move tapped on the HUD reaches the core frame by frame, and that a saved state
 * loads back byte for byte. Other tests write RAM bytes into the serialized state to drive the
 * HUD's fighter and super-art tracking, and one checks the error shown when a Neo Geo set has no
 * BIOS. The helpers start, frames, ramWriter and waitFor are shared by all tests.
 */
package com.taldebex

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.swordfish.libretrodroid.LibretroDroid
import com.taldebex.core.FACE_KEYS
import com.taldebex.core.Key
import com.taldebex.core.Move
import com.taldebex.core.Timing
import com.taldebex.core.compile
import com.taldebex.core.dirFlags
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GameActivityTest {

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** A set's zip in RomStore's folder, holding the files the ROM database lists for it. */
    private fun placeSet(set: String) = romZip(set, RomStore(context).file("$set.zip"))

    /**
     * setup() takes the activity through create, start and resume; netplay is off, so it plays
     * alone.
     */
    private fun start(game: String, set: String): ActivityController<GameActivity> =
        Robolectric.buildActivity(
            GameActivity::class.java,
            Intent(context, GameActivity::class.java).putExtra("game", game).putExtra("set", set).putExtra("netplay", false),
        ).setup()

    /**
     * Idles for n frames of 16 ms plus 1 ms, e.g. frames(60) runs 961 ms, so the last frame due is
     * not missed at the boundary.
     */
    private fun frames(n: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * n + 1))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun playsAloneOnASetInTheRomFolder() {
        placeSet("neogeo"); placeSet("sengoku3")
        val a = start("sengoku3", "sengoku3").get()
        frames(60)
        // Accepts half the stepped frames, leaving slack for timing.
        assertTrue("frames ran: ${a.frame}", a.frame >= 30)
        assertEquals("sengoku3", Prefs(context).lastGame)

        shot(a, "game-sengoku3")
    }

    @Test
    fun aMovePressedOnTheHudReachesTheEmulatorAsItsCompiledFrames() {
        placeSet("neogeo"); placeSet("sengoku3")
        val a = start("sengoku3", "sengoku3").get()
        frames(5)
        // Each control spot is a triple; the first part is the control's id and the second its
        // rectangle on the HUD.
        val (_, spot, _) = a.hud.controlSpots().first { it.first == "move:0" }
        val cmd = a.hud.state.moves[0].cmd
        val at = a.frame.toInt()
        val t = SystemClock.uptimeMillis()
        a.hud.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, spot.centerX(), spot.centerY(), 0))
        a.hud.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, spot.centerX(), spot.centerY(), 0))
        // Builds the input mask expected for each compiled frame: up, down, left and right set
        // bits 4 to 7, and each face button sets the bit given by padMap.id of its index. For
        // example, down+right with the first face button gives 0xA0 or (1 shl padMap.id(0)).
        val expected = compile(cmd, false, Timing(step = a.look.stepFrames, press = a.look.pressFrames)).map { f ->
            val d = dirFlags(f.dir)
            var m = 0
            if (d.up) m = m or (1 shl 4); if (d.down) m = m or (1 shl 5)
            if (d.left) m = m or (1 shl 6); if (d.right) m = m or (1 shl 7)
            FACE_KEYS.forEachIndexed { i, k -> if (k.name in f.buttons) m = m or (1 shl a.game.padMap.id(i)) }
            m
        }
        // Enough frames for the whole move plus four spare.
        frames(expected.size + 4)
        // The bytes read here are used as a log of 256 big-endian 16-bit words, one for each
        // frame.
        val log = LibretroDroid.readMemory(0x200, 0x200)
        // Entry i belongs to frame at+i, wrapped with and 0xFF; e.g. frame 300 reads word 44 at
        // bytes 88 and 89.
        val seen = List(expected.size + 2) { i ->
            val k = (at + i) and 0xFF
            (log[k * 2].toInt() and 0xFF shl 8) or (log[k * 2 + 1].toInt() and 0xFF)
        }
        // The two trailing zeros show that the input is released after the move and not held.
        assertEquals(expected + listOf(0, 0), seen)
    }

    @Test
    fun aSavedStateLoadsBackEqual() {
        placeSet("neogeo"); placeSet("sengoku3")
        val a = start("sengoku3", "sengoku3").get()
        // Input is held so that the frames after the save move the state on.
        a.pad.press(Key.A, true); a.pad.setDir(6)
        frames(10)
        a.saveState()
        waitFor { a.announcement?.text == "Game saved" }
        val saved = a.retroView.serializeState()
        frames(20)
        // Proves the state changed, so the equality after loading is not trivially true.
        assertFalse(saved.contentEquals(a.retroView.serializeState()))
        a.loadState()
        waitFor { a.announcement?.text == "Game loaded" }
        assertArrayEquals(saved, a.retroView.serializeState())
    }

    @Test
    fun theHudFollowsTheFightersTheGameKeepsInRam() {
        placeSet("neogeo"); placeSet("kof97")
        val flame = Move("Flame", "236A")
        Prefs(context).setCustomMoves("kof97.iori", listOf(flame))
        val a = start("kof97", "kof97").get()
        frames(5)
        // A fighter picked by hand brings their moves from the game's roster.
        val king = a.roster!!.character("king")!!
        a.pick(0, king)
        assertTrue(king.moves.isNotEmpty())
        // A picked fighter's own moves come first, followed by the game's shared moves.
        assertEquals(king.moves + a.game.moves, a.hud.state.moves)
        // Bytes at kof97's addresses, put into the machine's state: work RAM from 0x100000, 16-bit byte-swapped.
        fun poke(vararg bytes: Pair<Int, Int>) = ramWriter(a) { (it - 0x100000) xor 1 }(bytes)
        // In a round, team Kyo, Leona, Iori; Iori (code 27) fights, facing left.
        poke(0x10A840 to 1, 0x10A84B to 0, 0x10A84C to 9, 0x10A84D to 27, 0x108171 to 27, 0x108131 to 1)
        // Steps one frame per poll until the third slot is active.
        waitFor { frames(1); a.hud.state.slots.getOrNull(2)?.active == true }
        assertEquals(
            listOf(HudView.Slot("Kyo Kusanagi", false), HudView.Slot("Leona", false), HudView.Slot("Iori Yagami", true)),
            a.hud.state.slots,
        )
        // The custom moves stored under "kof97.iori" replace Iori's roster moves once RAM shows
        // Iori fighting.
        assertEquals(listOf(flame) + a.game.moves, a.hud.state.moves)
        assertTrue(a.hud.state.facingLeft)
        // Clearing the facing byte must turn facingLeft back off.
        poke(0x108131 to 0)
        waitFor { frames(1); !a.hud.state.facingLeft }
    }

    @Test
    fun aDetectedSuperArtLeavesThatSuperAlone() {
        placeSet("sfiii3n")
        val a = start("sfiii3", "sfiii3n").get()
        frames(5)
        val ryu = a.roster!!.character("ryu")!!
        a.pick(0, ryu)
        // Ryu's roster brings supers for all three arts before any art is detected.
        assertEquals(listOf(1, 2, 3), a.hud.state.moves.mapNotNull { it.superArt }.sorted())
        // In a round as Ryu (code 2) with Super Art II (raw 1): SF3's RAM from 0x2000000, 32-bit byte-swapped.
        ramWriter(a) { (it - 0x2000000) xor 3 }(arrayOf(0x20154A7 to 2, 0x2011387 to 2, 0x206902D to 2, 0x201138B to 1))
        // Waits until the activity has read a super art from RAM.
        waitFor { frames(1); a.superArt != null }
        // Among the supers, only those tagged 2 remain, although the raw value written was 1.
        assertEquals(listOf(2), a.hud.state.moves.filter { it.isSuper }.map { it.superArt })
    }

    /** Writes bytes at the game's addresses into the machine's state, [at] placing each in the state. */
    private fun ramWriter(a: GameActivity, at: (Int) -> Int) = { bytes: Array<out Pair<Int, Int>> ->
        val s = a.retroView.serializeState()
        bytes.forEach { (addr, v) -> s[at(addr)] = v.toByte() }
        assertTrue(a.retroView.unserializeState(s))
    }

    @Test
    fun aNeoGeoGameWithoutTheBiosShowsTheError() {
        placeSet("sengoku3")
        val a = start("sengoku3", "sengoku3").get()
        // Only the set zip was placed, with no neogeo.zip, so the dialog is an Error whose message
        // names the BIOS.
        val d = a.dialog
        assertTrue("$d", d is GameDialog.Error && "BIOS" in d.message)
    }

    /** Runs the main looper until [done], while IO work finishes on its threads. */
    private fun waitFor(done: () -> Boolean) {
        // At most 500 polls of about 10 ms each before the wait gives up.
        repeat(500) {
            // Idling runs the main-thread work queued so far, including results posted back from
            // IO threads.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
