package com.taldebex.core

/** A fighter's resolved base: spec.player + spec.playerStride * player, or
 *  spec.pointBase applied to that address when the game defines one. */
fun fighterBase(spec: DetectSpec, ram: Ram, player: Int): Int {
    // For example, MVSC player 1 starts at 0xFF3000 + 0x400 = 0xFF3400 before pointBase is
    // applied.
    val raw = spec.player + spec.playerStride * player
    return spec.pointBase?.invoke(ram, raw) ?: raw
}

/** Resolve the live team, the active fighter and the match state in one pass. */
fun detect(spec: DetectSpec, ram: Ram, player: Int = 0): Detection {
    // This assumes player is 0 or 1. The opponent is the other one.
    val opp = 1 - player
    val base = fighterBase(spec, ram, player)
    val oppBase = fighterBase(spec, ram, opp)

    // Per-slot alternate-character flag byte; 0 when the game has none.
    val alt = spec.alternateFlags?.let { ram.byte(it + spec.teamStride * player) } ?: 0

    // The mask drops bits above the roster code. For example, KOF2002 clears bit 7 with 0x7F.
    val teamRaw = spec.team.map {
        ram.byte(it + spec.teamStride * player) and spec.teamMask
    }
    val team = teamRaw.mapIndexed { slot, raw ->
        var id = spec.ids.getOrNull(raw)
        // Bit n of the alternate flag byte marks slot n. For example, a flag of 0b100 swaps only
        // the third slot's id for its alternate.
        if (id != null && alt and (1 shl slot) != 0) {
            id = spec.alternates[id] ?: id
        }
        id
    }

    // Live fighter id from the character byte; kept only when it is an alternate id.
    val activeRaw = ram.byte(base + spec.character)
    // Codes past the end of ids, or on a null entry, give no id.
    val activeId = spec.ids.getOrNull(activeRaw)
        ?.takeIf { it in spec.alternates.values }

    // Slot lookup: the raw team code directly, else the slot whose id has
    // the active alternate id as its alternate.
    val slotDirect = teamRaw.indexOf(activeRaw).takeIf { it >= 0 }
    // This only runs when the character byte names an alternate id. It finds the team slot whose
    // base id maps to that alternate. The result is null when no slot does.
    val slotAlt = activeId?.let { a -> team.indexOfFirst { it != null && spec.alternates[it] == a } }
        ?.takeIf { it >= 0 }
    // A direct code match wins over an alternate match.
    val slot = slotDirect ?: slotAlt

    // Fighter is in an alternate form: found through its alternate id, or
    // reported by the game's own activeAlternate check.
    val isAlternate = slotAlt != null ||
        (spec.activeAlternate?.invoke(ram, base) == true)

    // An alternate form keeps its team slot but shows as its own character id.
    val shownTeam = if (isAlternate && slot != null) {
        // Only the active slot is rewritten. An id with no alternates entry stays as it is.
        team.mapIndexed { i, id -> if (i == slot && id != null) spec.alternates[id] ?: id else id }
    } else team
    // This is null whenever no slot was found.
    val active = if (slot != null) shownTeam[slot] else null

    // The fallback compares x words: the fighter left of the other faces right. Equal positions
    // give false.
    val facingRight = spec.facing?.invoke(ram, base)
        ?: (ram.word(base + spec.x) < ram.word(oppBase + spec.x))

    // superArt is the raw byte plus one, kept only for raw values 0 to 2. Any other value gives
    // null.
    return Detection(
        inRound = spec.inRound(ram),
        team = shownTeam,
        teamRaw = teamRaw,
        active = active,
        activeRaw = activeRaw,
        activeSlot = slot,
        facingLeft = !facingRight,
        x = ram.word(base + spec.x),
        otherX = ram.word(oppBase + spec.x),
        superArt = spec.superArt?.let { ram.byte(it + player) + 1 }
            ?.takeIf { it in 1..3 },
    )
}

// ---- Built-in detection specs --------------------------------------------

private val KOF97_IDS: List<String?> = listOf(
    "kyo", "benimaru", "daimon", "terry", "andy", "joe", "ryo", "robert",
    "yuri", "leona", "ralf", "clark", "athena", "kensou", "chin", "chizuru",
    "mai", "king", "kim", "chang", "choi", "yashiro", "shermie", "chris",
    "yamazaki", "mary", "billy", "iori",
    "oiori", "oleona", null, "shingo",
)

/**
 * Code 30 has no id here.
 */
private val KOF97: DetectSpec = kof97(KOF97_IDS)

/** Same layout as KOF97, with "orochi" in the roster's empty slot. */
private val KOF97_PLUS: DetectSpec = kof97(KOF97_IDS.map { it ?: "orochi" })

/**
 * Player 1's team bytes start 17 above player 0's, at 0x10A85C. The flag byte moves the same way,
 * to 0x10A868.
 */
private fun kof97(ids: List<String?>) = DetectSpec(
    team = listOf(0x10A84B, 0x10A84C, 0x10A84D),
    teamStride = 17,
    inRound = { it.byte(0x10A83E).let { a -> a and 0x80 } == 0 && it.byte(0x10A840) > 0 && it.byte(0x10A788).let { f -> f and 2 } == 0 },
    ids = ids,
    alternates = mapOf(
        "kyo" to "kyo94", "yashiro" to "oyashiro",
        "shermie" to "oshermie", "chris" to "ochris",
    ),
    alternateFlags = 0x10A857,
)

/** KOF2002 layout; alternates only exist when an activeAlternate check is given. */
private fun kof2002(alternate: ((Ram, Int) -> Boolean)? = null) = DetectSpec(
    team = listOf(0x10A804, 0x10A805, 0x10A806),
    teamStride = 38,
    teamMask = 0x7F,
    inRound = {
        it.byte(0x10A7D6).let { a -> a and 0x80 } == 0 &&
            it.byte(0x10A7D8) > 0 &&
            it.byte(0x10A788).let { f -> f and 2 } == 0
    },
    ids = listOf(
        "kyo", "benimaru", "daimon", "terry", "andy", "joe", "kim", "chang",
        "choi", "athena", "kensou", "chin", "leona", "ralf", "clark", "ryo",
        "robert", "takuma", "mai", "yuri", "maylee", "iori", "mature", "vice",
        "yamazaki", "mary", "billy", "yashiro", "shermie", "chris", "kdash",
        "maxima", "whip", "vanessa", "seth", "ramon", "kula", "k9999", "angel",
        "rugal", "kusanagi",
    ),
    alternates = if (alternate != null) {
        // KOF2002 passes no check, so its alternates map is empty. With an empty map and no
        // activeAlternate, isAlternate stays false.
        mapOf("yashiro" to "oyashiro", "shermie" to "oshermie", "chris" to "ochris")
    } else emptyMap(),
    activeAlternate = alternate,
)

private val KOF2002: DetectSpec = kof2002()

/** KOF2005: the 2002 layout with the alternate flag at +8 of the fighter block. */
private val KOF2005: DetectSpec = kof2002 { ram, base ->
    ram.byte(base + 8) == 1
}

/**
 * Codes 0 and 1 both give "billy", and codes 2 and 3 both give "jimmy".
 */
private val DOUBLE_DRAGON_IDS = listOf(
    "billy", "billy", "jimmy", "jimmy", "marian", "abobo",
    "amon", "eddie", "rebecca", "dulton", "chengfu", "burnov",
    "duke", "shuko",
)

/**
 * inRound holds only when both fighters' character bytes, at player 0 base + 0x45 and 256 above
 * it, fall inside the roster.
 */
private val DOUBLE_DRAGON: DetectSpec = DetectSpec(
    windows = listOf(0x100400 to 0x200),
    player = 0x100400, playerStride = 256,
    character = 0x45, x = 0x30, y = 0x46,
    facing = null,
    team = listOf(0x100445), teamStride = 256,
    inRound = {
        it.byte(0x100445) < DOUBLE_DRAGON_IDS.size &&
            it.byte(0x100545) < DOUBLE_DRAGON_IDS.size
    },
    ids = DOUBLE_DRAGON_IDS,
)

/** Street Fighter III 3rd Strike. */
private val SF3_IDS: List<String?> = listOf(
    "gill", "alex", "ryu", "yun", "dudley", "necro", "hugo", "ibuki",
    "elena", "oro", "yang", "ken", "sean", "urien", "akuma", null,
    "chunli", "makoto", "q", "twelve", "remy",
)

private val SF3: DetectSpec = DetectSpec(
    0x2000000, 3,
    listOf(0x2011380 to 16, 0x20154A0 to 16, 0x2068C60 to 0x8A0),
    0x2068C6C, 0x498, 0x3C1, 0x64, 0x68,
    { ram, base -> ram.byte(base + 0x0A) == 0 },
    listOf(0x2011387), 1,
    inRound = { it.byte(0x20154A7) == 2 },
    ids = SF3_IDS,
    superArt = 0x201138B,
)

/** MVSC: even codes name the characters, odd codes have no id. */
private val MVSC_IDS: List<String?> = List(46) {
    // Codes 0 to 45 are covered. Odd codes, code 0 and code 34 give null.
    mapOf(
        2 to "warmachine", 4 to "captainamerica", 6 to "hulk", 8 to "wolverine",
        10 to "gambit", 12 to "venom", 14 to "spiderman", 16 to "roll",
        18 to "ryu", 20 to "captaincommando", 22 to "chunli", 24 to "jin",
        26 to "zangief", 28 to "strider", 30 to "morrigan", 32 to "megaman",
        36 to "redvenom", 38 to "orangehulk", 40 to "goldwarmachine",
        42 to "shadowlady", 44 to "lilith",
    )[it]
}

private val MVSC: DetectSpec = DetectSpec(
    0xFF0000,
    windows = listOf(0xFF3000 to 0x1000, 0xFF4000 to 16),
    player = 0xFF3000, playerStride = 0x400,
    character = 0x53, x = 0x0C, y = 0xB4,
    facing = { ram, base -> (ram.byte(base + 0x4B) and 1) == 0 },
    team = listOf(0xFF3053, 0xFF3853), teamStride = 0x400,
    inRound = { it.byte(0xFF4000) == 8 },
    ids = MVSC_IDS,
    // Active record: the first block when its marker byte is 1, else the one 0x800 above.
    pointBase = { ram, base ->
        if (ram.byte(base) == 1) base else base + 0x800
    },
)

private val GAROU_IDS = listOf(
    "terry", "rock", "donghwan", "jaehoon", "hotaru", "gato", "jenet",
    "butt", "hokutomaru", "freeman", "tizoc", "kevin", "grant", "kain",
)

/**
 * Every address inRound reads lies inside one of these regions.
 */
private val GAROU: DetectSpec = DetectSpec(
    windows = listOf(0x100400 to 0x200, 0x107400 to 0x100, 0x10FDB6 to 2),
    player = 0x100400, playerStride = 256,
    character = 0x11, x = 0x20, y = 0x28,
    facing = { ram, base -> (ram.byte(base + 0x58) and 0x80) != 0 },
    team = listOf(0x100411), teamStride = 256,
    inRound = {
        it.byte(0x10748A) == 0x44 &&
            (it.byte(0x10FDB6) == 1 || it.byte(0x10FDB7) == 1)
    },
    ids = GAROU_IDS,
)

/**
 * "kaedeawakened" has its own code, 14, and is also kaede's alternate.
 */
private val LAST_BLADE_IDS = listOf(
    "kaede", "moriya", "yuki", "okina", "akari", "juzoh",
    "washizuka", "shikyoh", "hyo", "lee", "zantetsu", "shigen",
    "musashi", "kagami", "kaedeawakened",
)

/**
 * For example, a pointer word of 0x2A40 gives the fighter base 0x102A40.
 */
private val LAST_BLADE: DetectSpec = DetectSpec(
    windows = listOf(
        0x100000 to 0x8000, 0x10AC2C to 16, 0x10E32E to 2,
        0x10EAAC to 16, 0x10FDB6 to 2,
    ),
    player = 0x10AC2E, playerStride = 4,
    character = 0x91, x = 0x18, y = 0x20,
    facing = { ram, base -> ram.byte(base + 0xE3) == 0 },
    team = listOf(0x10EAAD), teamStride = 2,
    inRound = {
        it.byte(0x10E32F) == 2 &&
            (it.byte(0x10FDB6) == 1 || it.byte(0x10FDB7) == 1)
    },
    ids = LAST_BLADE_IDS,
    alternates = mapOf("kaede" to "kaedeawakened"),
    // The player cell holds a word pointer into 0x100000 work RAM.
    pointBase = { ram, p -> 0x100000 or ram.word(p) },
)

private val LAST_BLADE_2_IDS = listOf(
    "kaede", "moriya", "yuki", "okina", "akari", "juzoh",
    "washizuka", "mukuro", "amano", "lee", "zantetsu", "shigen",
    "kagami", "kojiroh", "hibiki", "setsuna", "kouryu", "kaedenormal",
)

/**
 * For example, a word of 0x3100 at p + 2 gives 0x103100.
 */
private val LAST_BLADE_2: DetectSpec = DetectSpec(
    windows = listOf(0x100000 to 0x8000, 0x10E340 to 0x140, 0x10FDB6 to 2),
    player = 0x10E344, playerStride = 4,
    character = 0x61, x = 0x80, y = 0x88,
    facing = { ram, base -> (ram.byte(base + 0x41) and 1) == 0 },
    team = listOf(0x10E3ED), teamStride = 36,
    inRound = {
        it.byte(0x10E36C) == 1 && it.byte(0x10E443) == 0 && it.byte(0x10E46A) == 0 &&
            (it.byte(0x10FDB6) == 1 || it.byte(0x10FDB7) == 1)
    },
    ids = LAST_BLADE_2_IDS,
    // The pointer's low word sits 2 bytes into the player cell.
    pointBase = { ram, p -> ram.word(p + 2) or 0x100000 },
)

/**
 * Null entries are codes with no id, so they leave their slot and the active id unresolved.
 */
private val SAMSHO2_IDS: List<String?> = listOf(
    "haohmaru", "nakoruru", "hanzo", "galford", "wanfu", "ukyo",
    "kyoshiro", "genan", "earthquake", "jubei", null, "charlotte",
    "genjuro", "chamcham", "sieger", "nicotine", null, null,
)

/**
 * The high word comes first. For example, 0x0010 followed by 0x2A00 gives 0x102A00.
 */
private val SAMSHO2: DetectSpec = DetectSpec(
    windows = listOf(
        0x100A40 to 16, 0x100AC0 to 0x30,
        0x100D00 to 0x20, 0x102000 to 0x4700,
    ),
    player = 0x100A46, playerStride = 4,
    character = 0x65, x = 0x4E, y = 0x56,
    facing = { ram, base -> ram.byte(base + 0x7F) == 1 },
    team = listOf(0x100D0B), teamStride = 16,
    inRound = {
        it.byte(0x100AE5) == 3 && it.byte(0x100AC6) != 0 && it.byte(0x100AD5) == 0 &&
            (it.byte(0x100AD3) and 0x80) == 0
    },
    ids = SAMSHO2_IDS,
    // The player cell holds a full 32-bit pointer.
    pointBase = { ram, p -> ram.word(p) shl 16 or ram.word(p + 2) },
)

/**
 * An unknown or null roster gives null. Both 2002 names share one spec.
 */
fun detectSpec(roster: String?): DetectSpec? = when (roster) {
    "sfiii3" -> SF3
    "kof2002", "kof2002mp" -> KOF2002
    "kof2005" -> KOF2005
    "mvsc" -> MVSC
    "garou" -> GAROU
    "lastblad" -> LAST_BLADE
    "lastbld2" -> LAST_BLADE_2
    "doubledr" -> DOUBLE_DRAGON
    "samsho2" -> SAMSHO2
    "kof97" -> KOF97
    "kof97plus" -> KOF97_PLUS
    else -> null
}
