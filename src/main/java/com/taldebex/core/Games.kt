/*
 * Holds the fixed catalog of supported arcade games and the lookups built on it. GAMES is built
 * once, and gameById, gameForFile and allArt all scan it in order, so the first matching entry
 * wins. artFile turns a game, and optionally one of its ROM sets, into a "folder/name.png" path;
 * artSource splits that path back apart to form a download URL. loadRoster reads per-game roster
 * JSON from classpath resources and caches the results in a map that every caller shares.
 */
package com.taldebex.core

import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Same form as the file names setName accepts: setName("neogeo.zip") gives "neogeo", which appears
 * in no entry's sets, so gameForFile returns null for it.
 */
const val BIOS = "neogeo.zip"

/** Matches "in air" / "in the air" in move notes. */
internal val AIR = Regex("""\bin (the )?air\b""", RegexOption.IGNORE_CASE)

/** Matches "Super Art I", "Super Art II" or "Super Art III" at the start of a move name. */
internal val SUPER_ART = Regex("""^Super Art (I{1,3})\b""")

val NEO_GEO_SEATS = SeatStatus(listOf(0xFDB7, 0xFDB6), setOf(0, 3))

/**
 * One list instance passed as extraMoves to every entry built by kofGame.
 */
private val KOF_SYSTEM = listOf(
    Move("Roll", "AB"),
    Move("Blowback", "CD"),
)

/**
 * Built once at initialisation. Lookups return the first match, so an id or set name repeated in a
 * later entry would never be found. Titles may repeat: kof2002 and kof2002mp are both "KOF 2002"
 * and differ only by option.
 */
val GAMES: List<Game> = buildList {
    // Every game built here shares the MAX special, the KOF_SYSTEM moves, teams of three and
    // versus play. roster is always the id.
    fun kofGame(
        id: String,
        title: String,
        sets: List<String>,
        option: String?,
        maxInput: String,
        art: String,
    ) = Game(
        id = id,
        series = "The King of Fighters",
        title = title,
        sets = sets,
        layout = Layout.FIGHTER,
        option = option,
        power = Move("MAX", maxInput),
        extraMoves = KOF_SYSTEM,
        roster = id,
        teamSize = 3,
        art = art,
        versus = true,
    )

    // The '97-based entries take "ABC" for MAX and the 2002-based ones take "BC".
    add(kofGame("kof97", "KOF '97", listOf("kof97"), null, "ABC", "The King of Fighters '97 (NGM-2320)"))
    add(kofGame("kof2002", "KOF 2002", listOf("kof2002"), null, "BC", "The King of Fighters 2002 (NGM-2650 ~ NGH-2650)"))
    // The set name "kof97pls" differs from the id, and roster is the id, so loadRoster reads
    // rosters/kof97plus.json for this entry.
    add(kofGame("kof97plus", "KOF '97 Plus", listOf("kof97pls"), null, "ABC", "The King of Fighters '97 Plus (bootleg)"))
    // Three ROM sets share one entry: gameForFile("KF2K2MPL.ZIP") reduces the name to "kf2k2mpl"
    // and returns this game.
    add(kofGame("kof2002mp", "KOF 2002", listOf("kf2k2mp", "kf2k2mpl", "kf2k2mp2"), "Magic Plus", "BC", "The King of Fighters 2002 Magic Plus (bootleg, set 1)"))
    add(kofGame("kof2005", "KOF 2005", listOf("kf2k5uni", "kof10th", "kf10thep"), "10th Anniversary", "BC", "The King of Fighters 10th Anniversary 2005 Unique (bootleg of The King of Fighters 2002)"))

    // Each Triple is destructured as (set, title, art), and set serves as both the id and the only
    // entry in sets.
    listOf(
        Triple("mslug", "Metal Slug", "Metal Slug - Super Vehicle-001"),
        Triple("mslug2", "Metal Slug 2", "Metal Slug 2 - Super Vehicle-001/II (NGM-2410 ~ NGH-2410)"),
        Triple("mslugx", "Metal Slug X", "Metal Slug X - Super Vehicle-001 (NGM-2500 ~ NGH-2500)"),
        Triple("mslug3", "Metal Slug 3", "Metal Slug 3 (NGM-2560)"),
        Triple("mslug4", "Metal Slug 4", "Metal Slug 4 (NGM-2630)"),
        Triple("mslug5", "Metal Slug 5", "Metal Slug 5 (NGM-2680)"),
    ).forEach { (set, title, art) ->
        val slugAttack = set == "mslug4" || set == "mslug5"
        // The button map gains 'D' only for mslug4 and mslug5, so those two get four labels and
        // the rest get three. Only mslug5 also gets the Slide move.
        add(
            Game(
                id = set,
                series = "Metal Slug",
                title = title,
                sets = listOf(set),
                layout = Layout.SHOOTER,
                buttons = mapOf('A' to "Shoot", 'B' to "Jump", 'C' to "Bomb") +
                    if (slugAttack) mapOf('D' to "Slug Attack") else emptyMap(),
                extraMoves = if (set == "mslug5") listOf(Move("Slide", "2+B")) else emptyList(),
                autofire = Key.A,
                art = art,
            ),
        )
    }

    // This entry lists its moves directly in moves rather than extraMoves, and some moves carry a
    // type or a note.
    add(
        Game(
            id = "sengoku3",
            series = "Sengoku",
            title = "Sengoku 3",
            sets = listOf("sengoku3"),
            layout = Layout.BRAWLER,
            buttons = mapOf('A' to "Weapon", 'B' to "Punch", 'C' to "Jump", 'D' to "Shuriken"),
            moves = listOf(
                Move("Ninja Art 1", "22+A"),
                Move("Ninja Art 2", "22+B"),
                Move("Ninja Art 3", "28+B", note = "while holding an enemy: Kagetsura and Kongoh"),
                Move("Ultimate", "28+AB", type = "dm", note = "gauge full"),
                Move("Log escape", "ABC", note = "costs some life"),
            ),
            art = "Sengoku 3 / Sengoku Densho 2001 (set 1)",
            stickRun = true,
        ),
    )

    // The aiSeats list holds three addresses, one per player, matching players = 3.
    add(
        Game(
            id = "dino",
            series = "Capcom",
            title = "Cadillacs and Dinosaurs",
            sets = listOf("dino"),
            layout = Layout.BRAWLER,
            buttons = mapOf('A' to "Attack", 'B' to "Jump"),
            moves = listOf(Move("Special", "AB", type = "dm")),
            players = 3,
            aiSeats = SeatStatus(listOf(0xB317, 0xB497, 0xB617), setOf(0)),
            art = "Cadillacs and Dinosaurs (World 930201)",
            stickRun = true,
            neoGeo = false,
        ),
    )
    add(
        Game(
            id = "nitd",
            series = "Nightmare in the Dark",
            title = "Nightmare in the Dark",
            sets = listOf("nitd"),
            layout = Layout.SHOOTER,
            buttons = mapOf('A' to "Fire", 'B' to "Jump"),
            autofire = Key.A,
            art = "Nightmare in the Dark",
        ),
    )
    // Two differently named sets map to this one entry, so a file named ablast.zip also resolves
    // here.
    add(
        Game(
            id = "penbros",
            series = "Penguin Brothers",
            title = "Penguin Brothers",
            sets = listOf("penbros", "ablast"),
            layout = Layout.SHOOTER,
            buttons = mapOf('A' to "Bomb", 'B' to "Jump"),
            art = "Penguin Brothers (Japan)",
            neoGeo = false,
            aiSeats = SeatStatus(listOf(0x35B2, 0x362E), setOf(0, 6)),
        ),
    )
    // The SeatStatus for this entry also passes outForMs, game and inGame, which the entries for
    // other games mostly leave out.
    add(
        Game(
            id = "snowbros",
            series = "Snow Bros.",
            title = "Snow Bros.",
            sets = listOf("snowbros", "snowbrosa", "snowbrosb", "snowbrosc", "snowbrosd", "snowbrosj"),
            layout = Layout.SHOOTER,
            option = "Nick & Tom",
            buttons = mapOf('A' to "Snow", 'B' to "Jump"),
            art = "Snow Bros. - Nick & Tom (set 1)",
            autofire = Key.A,
            neoGeo = false,
            aiSeats = SeatStatus(listOf(0x0040, 0x004A), setOf(0), outForMs = 17_000, game = 45, inGame = setOf(0x80)),
        ),
    )
    add(
        Game(
            id = "jjsquawk",
            series = "J.J. Squawkers",
            title = "J.J. Squawkers",
            sets = listOf("jjsquawk", "jjsquawko"),
            layout = Layout.SHOOTER,
            buttons = mapOf('A' to "Attack", 'B' to "Jump"),
            art = "J. J. Squawkers",
            autofire = Key.A,
            neoGeo = false,
            aiSeats = SeatStatus(listOf(0x561D, 0x561C), setOf(0x7E, 0x7F)),
        ),
    )
    // The dip override "Number_of_Players" = "4" agrees with players = 4 and with the four aiSeats
    // addresses. Moo Mesa repeats the same pattern.
    add(
        Game(
            id = "mystwarr",
            series = "Mystic Warriors",
            title = "Mystic Warriors",
            sets = listOf("mystwarr", "mystwarru", "mystwarrj", "mystwarra", "mystwarraa"),
            layout = Layout.BRAWLER,
            buttons = mapOf('A' to "Attack", 'B' to "Jump"),
            art = "Mystic Warriors (ver EAA)",
            neoGeo = false,
            players = 4,
            aiSeats = SeatStatus(listOf(0x020D, 0x024D, 0x028D, 0x02CD), setOf(0)),
            dipOverrides = mapOf("Number_of_Players" to "4", "Coin_Mechanism" to "Independent"),
        ),
    )
    // Autofire is given as autofireButton = 'A' here, whereas the other shooters pass autofire =
    // Key.A.
    add(
        Game(
            id = "ssriders",
            series = "Sunset Riders",
            title = "Sunset Riders",
            sets = listOf("ssriders", "ssridersadd", "ssriderseaa", "ssridersjac", "ssridersjad", "ssridersuab", "ssridersuac", "ssridersuda"),
            layout = Layout.SHOOTER,
            buttons = mapOf('A' to "Shoot", 'B' to "Jump"),
            art = "Sunset Riders (4 Players ver EAC)",
            neoGeo = false,
            players = 4,
            aiSeats = SeatStatus(listOf(0x0211, 0x0251, 0x0291, 0x02D1), setOf(0), game = 0, inGame = setOf(2)),
            autofireButton = 'A',
        ),
    )
    add(
        Game(
            id = "moomesa",
            series = "Moo Mesa",
            title = "C.O.W.-Boys of Moo Mesa",
            sets = listOf("moomesa", "moomesaaab", "moomesauab", "moomesauac"),
            layout = Layout.SHOOTER,
            option = "Wild West",
            buttons = mapOf('A' to "Shoot", 'B' to "Jump"),
            art = "Wild West C.O.W.-Boys of Moo Mesa (ver EAB)",
            neoGeo = false,
            players = 4,
            aiSeats = SeatStatus(listOf(0x0905, 0x0985, 0x0A05, 0x0A85), setOf(0)),
            dipOverrides = mapOf("Number_of_Players" to "4", "Coin_Mechanism" to "Independent"),
        ),
    )
    // No buttons or extraMoves are given, and teamSize is 1.
    add(
        Game(
            id = "doubledr",
            series = "Double Dragon",
            title = "Double Dragon",
            sets = listOf("doubledr"),
            layout = Layout.FIGHTER,
            roster = "doubledr",
            teamSize = 1,
            art = "Double Dragon (Neo-Geo)",
            versus = true,
        ),
    )
    // The first listed set, "sfiii3n", is not the id. Six labelled buttons pair with padMap
    // CAPCOM_6, as they do for mvsc.
    add(
        Game(
            id = "sfiii3",
            series = "Street Fighter",
            title = "Street Fighter III",
            sets = listOf("sfiii3n", "sfiii3nr1", "sfiii3", "sfiii3r1"),
            layout = Layout.FIGHTER,
            option = "3rd Strike",
            buttons = mapOf('A' to "LP", 'B' to "MP", 'C' to "HP", 'D' to "LK", 'E' to "MK", 'F' to "HK"),
            extraMoves = listOf(
                Move("Throw", "AD"),
                Move("Overhead", "BE"),
            ),
            roster = "sfiii3",
            teamSize = 1,
            art = "Street Fighter III 3rd Strike: Fight for the Future (Japan 990608, NO CD)",
            versus = true,
            neoGeo = false,
            padMap = PadMap.CAPCOM_6,
            aiSeats = SeatStatus(listOf(0x156E1, 0x156E0), setOf(0), outForMs = 18_000),
        ),
    )
    // teamSize 2, against 1 for the other non-KOF fighters; Tag and Partner are the extra moves.
    add(
        Game(
            id = "mvsc",
            series = "Marvel vs Capcom",
            title = "Marvel vs Capcom",
            sets = listOf("mvsc", "mvscu", "mvscur1", "mvscj", "mvscjr1", "mvsca", "mvscar1", "mvscb", "mvsch", "mvscr1"),
            layout = Layout.FIGHTER,
            buttons = mapOf('A' to "LP", 'B' to "MP", 'C' to "HP", 'D' to "LK", 'E' to "MK", 'F' to "HK"),
            extraMoves = listOf(
                Move("Tag", "CF"),
                Move("Partner", "BE"),
            ),
            roster = "mvsc",
            teamSize = 2,
            art = "Marvel Vs. Capcom: Clash of Super Heroes (Europe 980123)",
            versus = true,
            neoGeo = false,
            padMap = PadMap.CAPCOM_6,
            aiSeats = SeatStatus(listOf(0x32B1, 0x36B1), setOf(0, 10, 12)),
        ),
    )
    add(
        Game(
            id = "garou",
            series = "Fatal Fury",
            title = "Garou",
            sets = listOf("garou", "garouh", "garouha", "garoup", "garoubl", "garoubs", "garoujq"),
            layout = Layout.FIGHTER,
            option = "Mark of the Wolves",
            buttons = mapOf('A' to "LP", 'B' to "LK", 'C' to "HP", 'D' to "HK"),
            extraMoves = listOf(
                Move("Evade", "AB"),
                Move("T.O.P.", "CD"),
                Move("Feint", "2+AC"),
            ),
            roster = "garou",
            teamSize = 1,
            art = "Garou - Mark of the Wolves (NGM-2530)",
            versus = true,
        ),
    )
    // Shares option and button labels with lastbld2, but its extra moves differ.
    add(
        Game(
            id = "lastblad",
            series = "The Last Blade",
            title = "The Last Blade",
            sets = listOf("lastblad", "lastblada", "lastbladh", "lastbldi", "lastbldp", "lastblsp", "lastsold"),
            layout = Layout.FIGHTER,
            option = "Bakumatsu Roman",
            buttons = mapOf('A' to "Weak", 'B' to "Strong", 'C' to "Kick", 'D' to "Repel"),
            extraMoves = listOf(Move("Low repel", "2+D")),
            roster = "lastblad",
            teamSize = 1,
            art = "The Last Blade _ Bakumatsu Roman - Gekka no Kenshi (NGM-2340)",
            versus = true,
        ),
    )
    add(
        Game(
            id = "lastbld2",
            series = "The Last Blade",
            title = "The Last Blade 2",
            sets = listOf("lastbld2", "lastbd2b", "lastbd2e", "lastbd2i", "lastbd2p", "lastbd2t"),
            layout = Layout.FIGHTER,
            option = "Bakumatsu Roman",
            buttons = mapOf('A' to "Weak", 'B' to "Strong", 'C' to "Kick", 'D' to "Repel"),
            extraMoves = listOf(
                Move("Throw", "CD"),
                Move("Unblockable", "BC"),
                Move("Low repel", "2+D"),
            ),
            roster = "lastbld2",
            teamSize = 1,
            art = "The Last Blade 2 _ Bakumatsu Roman - Dai Ni Maku Gekka no Kenshi (NGM-2430 ~ NGH-2430)",
            versus = true,
        ),
    )
    add(
        Game(
            id = "samsho2",
            series = "Samurai Shodown",
            title = "Samurai Shodown II",
            sets = listOf("samsho2", "samsho2k", "samsho2ka", "samsho2pe", "samsho2t", "samsh2sp", "samsh2jq", "ssho2emb"),
            layout = Layout.FIGHTER,
            option = "Shin Samurai Spirits",
            buttons = mapOf('A' to "LS", 'B' to "MS", 'C' to "LK", 'D' to "MK"),
            extraMoves = listOf(
                Move("Strong slash", "AB"),
                Move("Strong kick", "CD"),
                Move("Hop", "BC"),
            ),
            roster = "samsho2",
            teamSize = 1,
            art = "Samurai Shodown II _ Shin Samurai Spirits - Haohmaru Jigokuhen (NGM-063 ~ NGH-063)",
            versus = true,
        ),
    )
}

/**
 * ignoreUnknownKeys lets roster files carry fields that Roster does not declare without decoding
 * failing.
 */
private val json = Json { ignoreUnknownKeys = true }
/**
 * Keyed by roster name and shared by every call to loadRoster. A null stored for a missing file
 * counts as absent to getOrPut, so that name is searched for again on every call.
 */
private val loaded = LinkedHashMap<String, Roster?>()

/**
 * Linear scan of GAMES; returns null when no entry has this exact, case-sensitive id.
 */
fun gameById(id: String): Game? = GAMES.firstOrNull { it.id == id }

/** Thumbnail path for [game]: the ROM set's own title if [set] belongs to the game, else the game's art name. */
fun artFile(game: Game, kind: Art, set: String? = null): String? {
    // A set not in game.sets is ignored, so artFile(game, kind, "mvsc") for sfiii3 falls back to
    // its art name. If romSet gives no title, game.art is used too. Null is returned only when
    // both are missing.
    val name = set?.takeIf { it in game.sets }?.let { romSet(it)?.title } ?: game.art ?: return null
    // Characters not allowed in thumbnail file names are replaced by '_'
    val file = name.map { if (it in "&*/:`<>?\\|\"") '_' else it }.joinToString("")
    // The result always has the form "<kind.folder>/<name>.png", which is the input artSource
    // expects.
    return "${kind.folder}/$file.png"
}

fun artSource(file: String): String {
    // With limit = 2 the string splits only at the first slash. An input with no slash leaves
    // parts with one element, and parts[1] then throws.
    val parts = file.split('/', limit = 2)
    val folder = parts[0]
    // URLEncoder writes spaces as '+'. A literal '+' was already encoded as %2B, so only the
    // spaces turn into %20. For example, "Metal Slug 3 (NGM-2560).png" becomes
    // "Metal%20Slug%203%20%28NGM-2560%29.png".
    val encoded = URLEncoder.encode(parts[1], "UTF-8").replace("+", "%20")
    // Joins the folder, left unencoded, and the encoded file name onto the fixed base path of the
    // libretro thumbnails repository for FBNeo arcade games.
    return "https://raw.githubusercontent.com/libretro-thumbnails/FBNeo_-_Arcade_Games/master/$folder/$encoded"
}

/**
 * For each game and for both TITLE and SNAP, this tries the game's own art (set null) and then
 * each set. Sets with no usable title fall back to the same art name, which distinct removes. Snow
 * Bros., for example, yields up to seven paths per kind before duplicates are removed.
 */
fun allArt(): List<String> =
    GAMES.flatMap { game ->
        listOf(Art.TITLE, Art.SNAP).flatMap { kind ->
            (listOf<String?>(null) + game.sets).mapNotNull { artFile(game, kind, it) }
        }
    }.distinct().sorted()

/**
 * The name is lowercased before the suffix is stripped, so "KOF97.ZIP" gives "kof97". Locale.ROOT
 * keeps the casing rules the same on every device locale.
 */
fun setName(fileName: String): String = fileName.lowercase(Locale.ROOT).removeSuffix(".zip")

/**
 * Matching is by exact set name after normalisation, so a file with any other extension keeps it
 * and matches nothing.
 */
fun gameForFile(fileName: String): Game? {
    val set = setName(fileName)
    return GAMES.firstOrNull { set in it.sets }
}

/** Loads rosters/<name>.json or null if the file is not present. Cached. */
fun loadRoster(name: String): Roster? =
    loaded.getOrPut(name) {
        // The leading slash resolves the path from the classpath root. A missing resource yields
        // null through the safe calls, and use closes the reader. A decoding error throws out of
        // getOrPut, so nothing is cached for that name.
        Game::class.java.getResourceAsStream("/rosters/$name.json")
            ?.bufferedReader()?.use { json.decodeFromString(Roster.serializer(), it.readText()) }
    }
