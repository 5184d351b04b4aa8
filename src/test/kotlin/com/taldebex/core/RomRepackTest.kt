/*
 * Writes input zips into a temporary folder and checks that repackCps3 splits whole SIMM dumps
 * into the chip files of their set. It also checks that repackCps3 returns false and writes
 * nothing for zips it leaves alone.
 */
package com.taldebex.core

import com.taldebex.bytesWithCrc
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RomRepackTest {
    @get:Rule val dir = TemporaryFolder()

    private fun zip(name: String, entries: Map<String, ByteArray>): File = dir.root.resolve(name).also { f ->
        ZipOutputStream(f.outputStream()).use { out ->
            for ((n, b) in entries) { out.putNextEntry(ZipEntry(n)); out.write(b); out.closeEntry() }
        }
    }

    @Test
    fun simmDumpsAreSplitIntoTheNamedChipsOfTheirSet() {
        val set = romSet("sfiii3n")!!
        val entries = LinkedHashMap<String, ByteArray>()
        set.files.filterNot { "-simm" in it.name }.forEach { entries[it.name] = bytesWithCrc(it.crc) }
        // Whole SIMM dumps named <slot><half>, laid out so that splitting gives chips of the
        // recorded CRCs: four byte lanes on the 32-bit slots 1-2, two lanes of two chips on 3-7.
        set.files.filter { "-simm" in it.name }
            .groupBy { it.name.substringAfter("-simm").let { n -> "${n[0]}${n.substringAfter('.').toInt() / 4}" } }
            .forEach { (simm, files) ->
                val c = files.sortedBy { it.name }.map { bytesWithCrc(it.crc) }
                // The group key is the slot digit plus the number after the dot divided by 4, so
                // -simm1.0 to -simm1.3 form 10 and -simm3.4 to -simm3.7 form 31; slots 1 and 2
                // keep each chip as a lane, the others pair chips 0 with 2 and 1 with 3.
                val lanes = if (simm[0] <= '2') c else listOf(c[0] + c[2], c[1] + c[3])
                // Byte i comes from lane i % n at offset i / n, so with four lanes bytes 0 to 3
                // are the first bytes of chips 0 to 3 and each lane gives 4 of the 16 bytes; with
                // two lanes each gives 8.
                entries[simm] = ByteArray(16) { lanes[it % lanes.size][it / lanes.size] }
            }
        val out = dir.root.resolve("out.zip")
        assertTrue(repackCps3(zip("in.zip", entries), out))
        val items = ZipFile(out).use { z -> z.entries().toList().map { ZipItem(it.name, it.size, it.crc) } }
        assertEquals(set.files.map { it.name }.toSet(), items.map { it.name }.toSet())
        assertEquals(RomCheck.Game(set, false), checkRom(items))
    }

    @Test
    fun zipsWithoutSimmDumpsOrOfNoKnownSetAreLeftAlone() {
        val out = dir.root.resolve("out.zip")
        // A zip with no dump returns false, and so does one whose 16-byte entry named 10 belongs
        // to no known set.
        assertFalse(repackCps3(zip("plain.zip", mapOf("a.u2" to byteArrayOf(1))), out))
        assertFalse(repackCps3(zip("odd.zip", mapOf("a.u2" to byteArrayOf(1), "10" to ByteArray(16))), out))
        assertFalse(out.exists())
    }
}
