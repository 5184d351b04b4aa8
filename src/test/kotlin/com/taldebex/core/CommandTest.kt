/*
 * Checks command parsing and compiling, and the pad's macro playback, with small Timing values so
 * every frame can be written out. The parse test covers steps, charges, the quick link and bad
 * input. The compile test turns a command into per-frame direction and button pairs, including the
 * facing-left mirror. The Pad tests share a frame clock and an event list that records each key
 * going down or up, and each one runs until the pad stops playing.
 */
package com.taldebex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CommandTest {
    @Test
    fun parsesStepsChargesAndQuickLinksAndRejectsBadInput() {
        // The button letters are upper-cased, so "ca" becomes "AC".
        assertEquals(Command(listOf(Part(2, false), Part(3, false), Part(6, false)), "AC"), parseCommand("236+ca"))
        assertEquals(
            listOf(Step(listOf(Part(4, true), Part(6, false)), "A"), Step(emptyList(), "B", quick = true)),
            parseCommand("[4]6A~B").steps,
        )
        // Rejected inputs: an empty command, an empty step between commas, a charge direction of
        // 10, and the unknown button X.
        for (bad in listOf("", "2,,A", "[10]A", "5X")) {
            assertThrows(bad, CommandException::class.java) { parseCommand(bad) }
        }
    }

    @Test
    fun compileRollsThroughDiagonalsChargesAndMirrorsWhenFacingLeft() {
        val t = Timing(step = 2, charge = 3, press = 2, gap = 1, quickPress = 1)
        fun frames(cmd: String, left: Boolean = false) =
            compile(cmd, left, t).joinToString(" ") { "${it.dir}${it.buttons}" }
        // Traced with step 2 and press 2: 2 for two frames, the rolled diagonal 3 for two, 6 for
        // two, then C held with 6 for two, and finally neutral 5.
        assertEquals("2 2 3 3 6 6 6C 6C 5", frames("26C"))
        // Facing left mirrors the horizontal part, so 3 becomes 1 and 6 becomes 4.
        assertEquals("2 2 1 1 4 4 4C 4C 5", frames("26C", left = true))
        // The charge direction is held for charge = 3 frames, and no diagonal is inserted between
        // the opposites 4 and 6.
        assertEquals("4 4 4 6 6 6A 6A 5", frames("[4]6A"))
        assertEquals("8 9 9 6 6 6A 6A 5", frames("86A"))
        // The comma adds the one gap frame of neutral between presses. The tilde on the next line
        // uses quickPress = 1 and no gap.
        assertEquals("5A 5A 5 5B 5B 5", frames("A,B"))
        assertEquals("5A 5B 5", frames("A~B"))
    }

    private var clock = 0L
    private val events = mutableListOf<String>()
    private val pad = Pad({ key, down -> events += (if (down) "+" else "-") + key }, { clock })

    private fun runMacro() {
        // Each loop advances the clock the pad reads by one frame before asking it for the next
        // frame.
        while (pad.playing) { clock++; pad.onFrame() }
    }

    @Test
    fun padPlaysAMacroFrameByFrameThenGivesTheStickBack() {
        pad.timing = Timing(step = 1, press = 1)
        pad.setDir(4)
        events.clear()
        pad.play("2A")
        runMacro()
        // DOWN goes down before LEFT comes up, and the held LEFT returns once the macro ends.
        assertEquals(listOf("+DOWN", "-LEFT", "+A", "-DOWN", "-A", "+LEFT"), events)
    }

    @Test
    fun buttonOnlyMacrosLeaveTheStickAndASecondPlayWaits() {
        pad.timing = Timing(press = 1)
        pad.setDir(4)
        events.clear()
        pad.play("A")
        pad.play("B")
        runMacro()
        // The second play waits until the first has finished, and a macro of buttons alone never
        // touches the held stick.
        assertEquals(listOf("+A", "-A", "+B", "-B"), events)
    }

    @Test
    fun rapidButtonTogglesEveryRapidFramesWhileHeld() {
        pad.setRapid(Key.A, true)
        pad.press(Key.A, true)
        for (t in 1L..4L) { clock = t; pad.onFrame() }
        // Four frames with A held give a press, a release and a press again.
        assertEquals(listOf("+A", "-A", "+A"), events)
    }
}
