/*
 * Checks how checkRom sorts a zip's listing of names, sizes and CRCs into a game, an incomplete
 * set, the BIOS or nothing known, with an optional lookup for other zips, and how installedSet
 * picks a game's set from the installed ones.
 */
package com.taldebex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RomCheckTest {
    /** A zip listing holding exactly [files], as the database records them. */
    private fun zip(files: List<RomFile>) = files.map { ZipItem(it.name, it.size, it.crc.toLong(16)) }

    @Test
    fun wholeSetIsAGameAndOneFileShortIsIncomplete() {
        val kof97 = romSet("kof97")!!
        // A whole set in a single zip gives Game with the flag false.
        assertEquals(RomCheck.Game(kof97, false), checkRom(zip(kof97.files)))
        val lost = kof97.files.first()
        assertEquals(RomCheck.Incomplete(kof97, listOf(lost)), checkRom(zip(kof97.files - lost)))
    }

    @Test
    fun cloneTakesItsMissingFilesFromTheParentZip() {
        val clone = romSet("kf2k2mp")!!
        val parent = romSet(clone.parent!!)!!
        val own = clone.files.filter { f -> parent.files.none { it.crc == f.crc } }
        // The lookup hands over the parent's full listing only when asked for the parent by name,
        // and with it the flag turns true.
        val withParent = checkRom(zip(own)) { if (it == parent.name) zip(parent.files) else null }
        assertEquals(RomCheck.Game(clone, true), withParent)
        // Without the parent's zip the same files are a clone that lacks the shared ones.
        assertEquals(RomCheck.Incomplete(clone, clone.files - own.toSet()), checkRom(zip(own)))
    }

    @Test
    fun biosPartialBiosAndUnknownZips() {
        assertEquals(RomCheck.Bios, checkRom(zip(BIOS_SET.files)))
        val some = BIOS_SET.files.take(3)
        // Three BIOS files alone are an incomplete BIOS_SET, not Bios.
        assertEquals(RomCheck.Incomplete(BIOS_SET, BIOS_SET.files - some.toSet()), checkRom(zip(some)))
        assertEquals(RomCheck.Unknown, checkRom(listOf(ZipItem("readme.txt", 10, 0x1234))))
    }

    @Test
    fun installedSetFollowsTheGamesOwnSetOrder() {
        val game = gameById("kof2002mp")!!
        // kf2k2mp2 comes before kf2k2mp in the installed list, yet kf2k2mp wins, so the game's own
        // order decides.
        assertEquals("kf2k2mp", installedSet(game, listOf("kof97", "kf2k2mp2", "kf2k2mp")))
        assertNull(installedSet(game, listOf("kof97")))
    }
}
