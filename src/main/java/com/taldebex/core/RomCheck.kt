package com.taldebex.core

import java.util.zip.CRC32
import kotlinx.serialization.json.Json

/**
 * A dumped ZIP next to what the database records about it.
 */
sealed interface RomCheck {
    /** The files the database proved, and whether there is a parent to fetch. */
    data class Game(val set: RomSet, val parentNeeded: Boolean) : RomCheck

    /** Something named, missing or not right: exactly what. */
    data class Incomplete(
        val set: RomSet,
        val missing: List<RomFile>,
        val wrongBios: List<RomFile> = emptyList(),
    ) : RomCheck

    /** A BIOS ZIP rather than a game. */
    data object Bios : RomCheck

    /** A name not in the database. */
    data object Unknown : RomCheck
}

/*
 * Shared NeoGeo ROM-set knowledge: identification, diagnosis, and explanation of what a zip
 * needs. Everything here is pure logic on a ZIP's entries, so a UI can run it on real zips while a
 * unit test can run the exact same call on synthetic ones.
 */

private val romDb: RomDb by lazy {
    // Loaded once, on first use; a missing resource throws here.
    val text = RomSet::class.java.getResourceAsStream("/romsets.json")!!.bufferedReader().use { it.readText() }
    Json { ignoreUnknownKeys = true }.decodeFromString(RomDb.serializer(), text)
}

val BIOS_SET: RomSet by lazy { RomSet("neogeo", null, "neogeo", "Neo Geo BIOS", romDb.bios) }

val romSets: List<RomSet> get() = romDb.sets

fun romSet(name: String): RomSet? = romDb.sets.find { it.name == name }

/** The game a set belongs to, directly or through its base set. */
fun gameForSet(name: String): Game? =
    GAMES.firstOrNull { name in it.sets }
        ?: romSet(name)?.let { s ->
            GAMES.firstOrNull { s.base in it.sets }
        }

/** A zip entry's CRC as eight lowercase hex digits, the form the ROM database uses. */
private fun crcOf(item: ZipItem): String = "%08x".format(item.crc)

/**
 * Matches a zip's entries against the known sets by CRC. [otherZip] gives the entries of another
 * zip by set name, or null when it is not available.
 */
fun checkRom(
    items: List<ZipItem>,
    otherZip: (String) -> List<ZipItem>? = { null },
): RomCheck {
    val crcs = items.mapTo(HashSet()) { crcOf(it) }
    val bios = romDb.bios
    val biosFound = bios.count { it.crc in crcs }

    data class Score(
        val set: RomSet,
        val own: Int,
        val missing: List<RomFile>,
        val fromParent: Boolean,
    )

    val scores =
        romDb.sets.map { set ->
            val required = set.required
            val own = required.count { it.crc in crcs }
            var missing = required.filterNot { it.crc in crcs }
            var fromParent = false
            // A clone may take missing files from its parent's zip; only looked up when the zip
            // holds some of the clone's own files.
            if (missing.isNotEmpty() && own > 0 && set.parent != null) {
                val parentCrcs = otherZip(set.parent)?.mapTo(HashSet()) { crcOf(it) } ?: emptySet()
                val stillMissing = missing.filterNot { it.crc in parentCrcs }
                // Set only when the parent's zip supplied at least one missing file.
                fromParent = stillMissing.size < missing.size
                missing = stillMissing
            }
            Score(set, own, missing, fromParent)
        }.filter { it.own > 0 }

    scores
        .filter { it.missing.isEmpty() }
        .maxWithOrNull(compareBy<Score> { it.own }.thenBy { if (it.set.name == it.set.base) 1 else 0 })
        ?.let {
            return RomCheck.Game(it.set, it.fromParent)
        }

    // A complete BIOS zip wins over partial game matches.
    if (biosFound == bios.size) return RomCheck.Bios

    val closest =
        scores
            .maxWithOrNull(compareBy<Score> { it.own.toDouble() / it.set.required.size }.thenBy { it.own })
    // A partial game is reported only when it matches at least as many files as the BIOS does.
    if (closest != null && closest.own >= biosFound) return RomCheck.Incomplete(closest.set, closest.missing)

    // Some BIOS files but no better match: report an incomplete BIOS.
    if (biosFound > 0) {
        val missing = bios.filter { it.crc !in crcs }
        return RomCheck.Incomplete(BIOS_SET, missing)
    }
    return RomCheck.Unknown
}

/**
 * What a ROM file is for, read off its name and extension. Unrecognised files come back as the
 * bare name.
 */
fun describe(file: RomFile): String {
    // A name without a dot gives an empty extension, which matches no prefix rule.
    val ext = file.name.substringAfterLast('.', "").lowercase()
    val part =
        when {
            // The exact BIOS names must be tested before the extension rules: "sm1.sm1" and
            // "sfix.sfix" would otherwise fall under the "s" prefix.
            file.name.startsWith("sp-") || file.name.startsWith("uni-bios") -> "system BIOS"
            file.name == "sm1.sm1" -> "BIOS sound program"
            file.name == "sfix.sfix" -> "BIOS text graphics"
            file.name == "000-lo.lo" -> "BIOS zoom table"
            ext.startsWith("p") -> "game program"
            ext.startsWith("m") -> "sound program"
            ext.startsWith("v") -> "sound samples"
            ext.startsWith("c") -> "graphics"
            ext.startsWith("s") -> "text graphics"
            else -> null
        }
    return if (part != null) "${file.name} ($part)" else file.name
}

/**
 * Which zip of a game is in the folder: one of the game's own sets first, otherwise the first known
 * set (in sorted order) that [gameForSet] maps to this game.
 */
fun installedSet(
    game: Game,
    zips: Collection<String>,
): String? = game.sets.firstOrNull(zips::contains) ?: zips.sorted().firstOrNull { romSet(it) != null && gameForSet(it) == game }

/**
 * A fingerprint of the entries' contents rather than the archive bytes: the CRC-32 folded over the
 * low 32 bits of each entry's CRC, in sorted order.
 */
fun romFingerprint(items: List<ZipItem>): Long {
    val crc = CRC32()
    // Sorting makes the fingerprint independent of entry order within the archive.
    for (c in items.map { it.crc }.sorted()) {
        // Feeds the low four bytes low byte first, so a CRC of 0x12345678 adds 0x78, 0x56, 0x34,
        // 0x12; any higher bits are dropped.
        for (shift in 0 until 32 step 8) crc.update(((c shr shift) and 0xFFL).toInt())
    }
    return crc.value
}
