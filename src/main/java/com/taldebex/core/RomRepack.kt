package com.taldebex.core

import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Slot + half of a SIMM dump as named in a zip (`10`, `31`, …). */
private val SLOT = Regex("""^([1-7])([01])$""")

/**
 * Splits the `data` of a SIMM dump into chips by the slot's interleave
 * pattern: slots 1-2 are 32-bit SIMMs (pattern [1,1,1,1]), slots 3-7
 * 16-bit SIMMs (pattern [2,2]). The chips are numbered `<half*4 + i>` in
 * both cases.
 */
fun splitSimm(slot: Int, half: Int, data: ByteArray): Map<Int, ByteArray> {
    return if (slot <= 2) {
        val chips = Array(4) { ByteArray(data.size / 4) }
        // Byte i goes to chip i % 4 at offset i / 4, so data.size must be a multiple of 4 to stay
        // inside the chip arrays.
        for (i in data.indices) chips[i % 4][i / 4] = data[i]
        chips.indices.associate { (half * 4) + it to chips[it] }
    } else {
        val chips = Array(2) { ByteArray(data.size / 2) }
        for (i in data.indices) chips[i % 2][i / 2] = data[i]
        // For 16-bit slots, each byte-interleaved stream is cut in two again: with 8 bytes,
        // chips[0] holds 4, chip is 2, chip half*4+0 gets its first 2 bytes and half*4+2 its last
        // 2.
        val chip = chips[0].size / 2
        mapOf(
            (half * 4) + 0 to chips[0].copyOfRange(0, chip),
            (half * 4) + 1 to chips[1].copyOfRange(0, chip),
            (half * 4) + 2 to chips[0].copyOfRange(chip, chips[0].size),
            (half * 4) + 3 to chips[1].copyOfRange(chip, chips[1].size),
        )
    }
}

/**
 * Repacks a CPS3 zip of whole SIMM dumps into a zip of named chips
 * (`<set>-simm<slot>.<chip>`).
 *
 * Entries named `<slot><half>` (e.g. `30`) are SIMM dumps to split into
 * chips. The set meant is found by its fingerprint (the CRC of a non-SIMM
 * file + the SIMMs once split), which gives the prefix of the chip
 * names.
 *
 * @return true if [output] was written; false if the zip holds no SIMM
 *   dump or matches no set.
 */
fun repackCps3(input: File, output: File): Boolean {
    ZipFile(input).use { zip ->
        val entries = zip.entries().asSequence().filterNot { it.isDirectory }.toList()
        val slotted = entries.filter { SLOT.matches(it.name) }
        // Returning before the output stream is opened leaves output unwritten.
        if (slotted.isEmpty()) return false

        // CRC32 of each chip's contents once the dump is split.
        val chipCrc = HashMap<String, String>()
        for (e in slotted) {
            for ((chipName, bytes) in repackCps3Chips(zip, e)) {
                val crc = CRC32()
                crc.update(bytes)
                chipCrc[chipName] = "%08x".format(crc.value)
            }
        }
        val raw = entries.filterNot { SLOT.matches(it.name) }
            .map { "%08x".format(it.crc) }.toSet()

        // Finds the set by its fingerprint (raw files + split SIMMs).
        val set = romSets.firstOrNull { s ->
            val simms = s.files.filter { it.name.contains("-simm") }
            // Equal counts plus the all() check tie each split chip to one SIMM file of the set.
            simms.isNotEmpty() && simms.size == chipCrc.size &&
                s.files.any { it.crc in raw } &&
                simms.all { chipCrc[it.name.substringAfter("-")] == it.crc }
        } ?: return false
        val first = set.files.first { it.name.contains("-simm") }
        val prefix = first.name.substringBefore("-simm")   // "<set>"

        // Writes the restructured zip.
        ZipOutputStream(output.outputStream().buffered()).use { out ->
            out.setLevel(Deflater.BEST_SPEED)
            // Non-SIMM files are copied under their own name.
            for (e in entries.filterNot { SLOT.matches(it.name) }) {
                out.putNextEntry(ZipEntry(e.name))
                zip.getInputStream(e).use { it.copyTo(out) }
                out.closeEntry()
            }
            // SIMM dumps split into named chips.
            for (e in slotted) {
                // Each SIMM entry is read and split again rather than kept in memory; the split is
                // deterministic, so these bytes match the CRCs checked above.
                for ((chipName, bytes) in repackCps3Chips(zip, e)) {
                    out.putNextEntry(ZipEntry("$prefix-$chipName"))
                    out.write(bytes)
                    out.closeEntry()
                }
            }
        }
        return true
    }
}

private fun repackCps3Chips(zip: ZipFile, e: ZipEntry): Map<String, ByteArray> {
    val (slot, half) = SLOT.find(e.name)!!.destructured
    val data = zip.getInputStream(e).use { it.readBytes() }
    return splitSimm(slot.toInt(), half.toInt(), data)
        .entries.associate { (chip, bytes) -> "simm$slot.$chip" to bytes }
}
