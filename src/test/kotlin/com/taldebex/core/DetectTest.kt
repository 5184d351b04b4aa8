/*
 * Builds byte-swapped RAM images by hand, runs detect with a game's detectSpec over them and
 * checks the Detection it returns: team, active fighter and slot, facing and positions. The last
 * test checks every fighter id a spec names against that game's roster.
 */
package com.taldebex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DetectTest {
    /** A RAM image of [size] bytes at [base], written as the emulator lays it out (swap 1). */
    private class Image(val base: Int, size: Int) {
        val buf = ByteArray(size)
        /**
         * Each address is made relative to base with its low bit flipped, so the two bytes of
         * every 16-bit word trade places: base+0 lands in buf[1] and base+1 in buf[0].
         */
        operator fun set(addr: Int, v: Int) { buf[(addr - base) xor 1] = v.toByte() }
        /**
         * Writes the high byte at addr and the low byte at addr+1, so word(a, 256) puts 1 at a and
         * 0 at a+1 before the swap.
         */
        fun word(addr: Int, v: Int) { this[addr] = v shr 8; this[addr + 1] = v and 0xFF }
        fun ram() = Ram(base, buf)
    }

    @Test
    fun kof97TeamWithAnAlternateSlotActiveFighterAndFacing() {
        val m = Image(Ram.START, Ram.LENGTH)
        m[0x10A84B] = 0; m[0x10A84C] = 27; m[0x10A84D] = 22   // kyo, iori, shermie
        m[0x10A857] = 0b100                                   // slot 2 in its alternate form
        m[0x108100 + 0x71] = 27                               // iori is on the screen
        m[0x108100 + 0x31] = 1                                // facing bit clear = facing right
        m.word(0x108100 + 0x18, 256); m.word(0x108300 + 0x18, 128)
        m[0x10A840] = 1
        // Only slot 2 carries the alternate bit 0b100, so only its name becomes oshermie while
        // teamRaw keeps 22; iori at index 1 gives activeSlot 1, and the two words give x 256 and
        // otherX 128.
        assertEquals(
            Detection(
                inRound = true, team = listOf("kyo", "iori", "oshermie"), teamRaw = listOf(0, 27, 22),
                active = "iori", activeRaw = 27, activeSlot = 1, facingLeft = true, x = 256, otherX = 128,
            ),
            detect(detectSpec("kof97")!!, m.ram()),
        )
    }

    @Test
    fun lastBladeAlternateCodeTakesOverItsBaseSlot() {
        val m = Image(0x100000, 0x10000)
        // The word at 0x10AC2E holds 0x2A40, and base 0x100000 plus 0x2A40 is 0x102A40, the block
        // written two lines down.
        m.word(0x10AC2E, 0x2A40); m.word(0x10AC32, 0x3000)    // pointers to the fighter blocks
        m[0x10EAAD] = 0                                       // kaede picked
        m[0x102A40 + 0x91] = 14                               // but kaedeawakened fights
        m[0x10E32F] = 2; m[0x10FDB6] = 1
        val d = detect(detectSpec("lastblad")!!, m.ram())
        assertEquals(listOf("kaedeawakened"), d.team)
        assertEquals("kaedeawakened", d.active)
        assertEquals(0, d.activeSlot)
        assertTrue(d.inRound)
    }

    @Test
    fun withoutAFacingByteTheFighterOnTheLeftFacesRight() {
        val m = Image(0x100400, 0x200)
        m.word(0x100400 + 0x30, 50); m.word(0x100500 + 0x30, 200)
        val spec = detectSpec("doubledr")!!
        assertFalse(detect(spec, m.ram()).facingLeft)
        assertTrue(detect(spec, m.ram(), player = 1).facingLeft)
    }

    @Test
    fun everyIdDetectionNamesIsInTheGamesRoster() {
        val rosters = GAMES.mapNotNull { it.roster }
        assertEquals(12, rosters.size)
        for (name in rosters) {
            val roster = checkNotNull(loadRoster(name)) { "no roster $name" }
            val spec = detectSpec(name)!!
            for (id in spec.ids.filterNotNull() + spec.alternates.values) {
                assertNotNull("$name: $id", roster.character(id))
            }
        }
    }
}
