package com.taldebex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.taldebex.core.Game
import com.taldebex.core.GAMES
import com.taldebex.core.RomCheck
import com.taldebex.core.gameById
import com.taldebex.core.gameForSet
import com.taldebex.core.online.Invite
import com.taldebex.core.romSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Home screen invites interval, in milliseconds. */
private const val HOME_INVITES_MS = 20_000L

class MainActivity : ComponentActivity() {

    internal lateinit var roms: RomStore
    internal lateinit var prefs: Prefs

    /** Bumped on resume and after a removal so the home screen re-probes what's installed. */
    internal var refresh by mutableIntStateOf(0)

    /** A pending code from a deep link to hand to the multiplayer screen. */
    internal var linkCode by mutableStateOf<String?>(null)

    enum class Page { HOME, LIBRARY, MULTIPLAYER, PROFILE }

    /** What the Play button is waiting for when the user taps it. */
    sealed interface Pick {
        data object Bios : Pick
        data class Rom(val game: Game) : Pick
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        roms = RomStore(this)
        prefs = Prefs(this)
        // On recreation the link was already consumed, so it is not read again.
        if (savedInstanceState == null) linkCode = takeLink(intent)
        setContent {
            KofTheme {
                Home()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a new Intent that carries a code replaces the pending one, so a plain relaunch
        // keeps a code that hasn't been used yet.
        takeLink(intent)?.let { linkCode = it }
    }

    /** Extract the code from a deep link, clearing it from the Intent. */
    private fun takeLink(intent: Intent?): String? {
        val code = codeFromLink(intent?.data) ?: return null
        // Clearing the data stops the same Intent from yielding the code a second time, for
        // example when it is read again after a recreation.
        intent?.data = null
        return code
    }

    override fun onResume() {
        super.onResume()
        // This invalidates every remember(refresh) value in Home, so files added or removed
        // elsewhere show up.
        refresh++
        // Unsynced account changes get pushed in the background.
        val account = Online.account(this)
        if (account.signedIn && account.dirty()) {
            lifecycleScope.launch(Dispatchers.IO) { resumeSync(account) }
        }
    }

    /** Set while a picked zip is being checked; checkZip clears it. */
    internal var importing = false

    /**
     * The default set is looked up at call time. When the game isn't installed it is null and
     * nothing starts.
     */
    internal fun play(game: Game, netplay: Boolean = false, set: String? = roms.setFor(game)) {
        if (set == null) return
        startActivity(
            Intent(this, GameActivity::class.java)
                .putExtra("game", game.id)
                .putExtra("set", set)
                .putExtra("netplay", netplay),
        )
    }

    /** Neo Geo games can't start until the BIOS is installed. */
    private fun needsBios(hasBios: Boolean, game: Game) = game.neoGeo && !hasBios

    /** Plays an installed game, otherwise asks for the missing BIOS or ROM. */
    internal fun open(sets: Map<String, String?>, hasBios: Boolean, ask: (Pick) -> Unit, game: Game) {
        // The BIOS is checked first, so a Neo Geo game missing both the BIOS and its ROM asks for
        // the BIOS before the ROM.
        when {
            needsBios(hasBios, game) -> ask(Pick.Bios)
            sets[game.id] == null -> ask(Pick.Rom(game))
            else -> play(game)
        }
    }

    @Composable
    private fun Home() {
        var library by rememberSaveable { mutableStateOf(false) }
        var twoPlayer by rememberSaveable { mutableStateOf(false) }
        var profilePage by rememberSaveable { mutableStateOf(false) }
        // An invite link opens straight onto Multiplayer.
        LaunchedEffect(linkCode) {
            if (linkCode != null) {
                library = false
                profilePage = false
                twoPlayer = true
            }
        }

        // Polls for match invites every 20 seconds while the home page is showing.
        val invite = remember { mutableStateOf<Invite?>(null) }
        // This is a plain set, not state, and is not saved, so dismissed invites can show again
        // after a rotation.
        val seenInvites = remember { mutableSetOf<Long>() }
        // The effect restarts whenever the page changes, which cancels the polling loop. Polling
        // runs only on the home page while signed in, and leaving home clears any shown invite.
        LaunchedEffect(twoPlayer, library, profilePage) {
            invite.value = null
            if (twoPlayer || library || profilePage || !Online.signedIn(this@MainActivity)) return@LaunchedEffect
            while (true) {
                val list = withContext(Dispatchers.IO) { loadInvites(this@MainActivity) }
                // When loadInvites returns null, or every invite has already been dismissed, no
                // invite is shown.
                invite.value = list?.firstOrNull { it.id !in seenInvites }
                delay(HOME_INVITES_MS)
            }
        }

        var ask by remember { mutableStateOf<Pick?>(null) }
        var remove by remember { mutableStateOf<Game?>(null) }
        var result by remember { mutableStateOf<RomCheck?>(null) }

        // A crash report waiting from the previous run.
        // Survives rotation so the dialog isn't lost mid-read.
        var crash by rememberSaveable { mutableStateOf(CrashLog.take(this)) }

        // Everything keyed on refresh is re-read after a resume or a removal.
        val hasBios = remember(refresh) { roms.has("neogeo.zip") }
        val sets = remember(refresh) { GAMES.associate { it.id to roms.setFor(it) } }
        val last = remember(refresh) { prefs.lastGame?.let(::gameById) }
        // Re-read on resume and whenever the profile page opens or closes.
        val profile = remember(refresh, profilePage) { Online.account(this).profile() }

        // The picked zip is inspected first and the result shown in a dialog.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri ?: return@rememberLauncherForActivityResult
            // This blocks a second pick while the last zip is still being checked.
            if (importing) {
                Toast.makeText(this, "Still adding the last zip…", Toast.LENGTH_SHORT).show()
                return@rememberLauncherForActivityResult
            }
            importing = true
            Toast.makeText(this, "Checking the zip…", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch { checkZip(this@MainActivity, uri) { result = it } }
        }

        // The last game played if it's installed, else the first installed one, else the first game.
        val hero = last?.takeIf { sets[it.id] != null }
            ?: GAMES.firstOrNull { sets[it.id] != null }
            ?: GAMES.first()
        val ui = HomeUi(
            hasBios = hasBios,
            sets = sets,
            hero = hero,
            heroLabel = when {
                // A Neo Geo hero without the BIOS reads "Get started" even when its ROM is
                // installed.
                needsBios(hasBios, hero) -> "Get started"
                hero == last && sets[hero.id] != null -> "Last played"
                sets[hero.id] != null -> "Ready to play"
                else -> "Get started"
            },
            heroAction = when {
                needsBios(hasBios, hero) -> "Add BIOS"
                sets[hero.id] == null -> "Add ROM"
                // This is reached only when the hero is installed, so "Continue" never points at a
                // missing game.
                hero == last -> "Continue"
                else -> "Play"
            },
            heroTitle = if (needsBios(hasBios, hero)) "Add the Neo Geo BIOS" else null,
            heroText = if (needsBios(hasBios, hero))
                "neogeo.zip: every Neo Geo game needs it to start." else null,
            profileName = profile?.name,
            profileIcon = profile?.icon,
        )

        // If more than one flag is set, the library takes precedence, then multiplayer, then
        // profile.
        val page = when {
            library -> Page.LIBRARY
            twoPlayer -> Page.MULTIPLAYER
            profilePage -> Page.PROFILE
            else -> Page.HOME
        }

        Crossfade(
            targetState = page,
            animationSpec = tween(220),
            label = "page",
        ) { current ->
            when (current) {
                Page.PROFILE -> ProfileDialog(
                    onBack = { profilePage = false },
                )
                Page.MULTIPLAYER -> MultiplayerPage(
                    pendingCode = linkCode,
                    onBack = {
                        linkCode = null
                        twoPlayer = false
                    },
                    onPlay = { game -> play(game, netplay = true) },
                )
                Page.LIBRARY -> LibraryPage(
                    roms = roms,
                    hasBios = hasBios,
                    // Back home, which re-reads what the downloads installed.
                    onBack = { library = false; refresh++ },
                    onPlay = { game, _ -> play(game) },
                )
                Page.HOME -> Box {
                    HomeScreen(
                        ui = ui,
                        onLibrary = { library = true },
                        onTwoPlayer = { twoPlayer = true },
                        onProfile = { profilePage = true },
                        onBios = { ask = Pick.Bios },
                        onHero = { open(sets, hasBios, { ask = it }, hero) },
                        onGame = { game -> open(sets, hasBios, { ask = it }, game) },
                        // Only an installed game can be removed.
                        onLongGame = { game -> if (sets[game.id] != null) remove = game },
                    )
                    // The invite card sits over the bottom of the page.
                    invite.value?.let { inv ->
                        val onInviteSeen = { seen: Invite ->
                            seenInvites += seen.id
                            invite.value = null
                        }
                        Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp).widthIn(max = 520.dp)) {
                            InviteCards(
                                listOf(inv),
                                busy = false,
                                onJoin = {
                                    onInviteSeen(it)
                                    lifecycleScope.launch(Dispatchers.IO) { joinInviteRoom(this@MainActivity, it) }
                                    linkCode = it.room
                                },
                                onDismiss = {
                                    onInviteSeen(it)
                                    lifecycleScope.launch(Dispatchers.IO) { dismissInvite(this@MainActivity, it) }
                                },
                            )
                        }
                    }
                }
            }
        }

        ask?.let { pick ->
            val (title, text) = when (pick) {
                // When the BIOS is already present, the dialog offers to replace it instead of
                // adding it.
                Pick.Bios -> if (hasBios)
                    "Replace the BIOS?" to
                        "Pick another neogeo.zip to use instead of the current one, or get it from your library."
                else
                    "Add the Neo Geo BIOS" to
                        "Neo Geo games need neogeo.zip. Pick it from your phone, or get it from your library."
                is Pick.Rom -> "Add ${pick.game.fullTitle}" to
                    "Pick its zip from your phone (any file name works: the app checks what's inside), or get it from your library."
            }
            ArcadeDialog(
                title = title,
                text = text,
                onDismiss = { ask = null },
                primary = "From my library" to {
                    ask = null
                    library = true
                },
                secondary = "Choose file" to {
                    ask = null
                    picker.launch(
                        arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream", "*/*"),
                    )
                },
            )
        }

        result?.let { check ->
            // A good ROM offers to play straight away.
            val game = (check as? RomCheck.Game)?.set?.name?.let(::gameForSet)
            val good = check is RomCheck.Game || check == RomCheck.Bios
            ArcadeDialog(
                title = when (check) {
                    RomCheck.Bios -> "Ready to play"
                    is RomCheck.Game -> "Ready to play"
                    is RomCheck.Incomplete -> "This zip won't run"
                    RomCheck.Unknown -> "Not a game the app knows"
                },
                text = check.message(),
                tone = if (good) Tone.GOOD else Tone.BAD,
                onDismiss = { result = null },
                primary = if (game != null && !needsBios(hasBios, game)) {
                    "Play" to { result = null; play(game) }
                } else {
                    "OK" to { result = null }
                },
            )
        }

        crash?.let { report ->
            ArcadeDialog(
                title = "The app stopped last time",
                text = "Sorry about that. Share the details so it can be fixed:\n\n" +
                    report.lines().filter { it.isNotBlank() }.take(4).joinToString("\n"),
                tone = Tone.BAD,
                onDismiss = { crash = null },
                primary = "Share details" to {
                    // The dialog is cleared before the chooser opens, so it isn't showing again on
                    // return.
                    crash = null
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, report),
                            "Share crash details",
                        ),
                    )
                },
                secondary = "Close" to { crash = null },
            )
        }

        remove?.let { game ->
            // Games sharing the same files (clones, alt versions) can't start
            // once it's gone, so say which ones would be left broken.
            val set = sets[game.id]
            // This covers zips whose parent is this set, excluding the game itself. Zips that map
            // to no known game are dropped.
            val dependants = if (set == null) emptyList() else
                roms.zips().filter { romSet(it)?.parent == set && gameForSet(it) != game }
                    .mapNotNull(::gameForSet)
            ArcadeDialog(
                title = "Remove ${game.fullTitle}?",
                text = "Deletes the ROM from this app. You can add it again any time." +
                    if (dependants.isEmpty()) ""
                    else " ${dependants.joinToString(" and ") { it.fullTitle }} uses files from it and won't start without it.",
                tone = Tone.BAD,
                onDismiss = { remove = null },
                primary = "Keep it" to { remove = null },
                secondary = "Remove" to {
                    // The set name is looked up again at tap time, and bumping refresh re-reads
                    // sets and the BIOS state.
                    sets[game.id]?.let { roms.remove("$it.zip") }
                    remove = null
                    refresh++
                },
                destructive = true,
            )
        }
    }
}

/**
 * Copies the picked zip in and checks it off the main thread, then hands the result back. A file
 * RomStore refuses ("That file isn't a zip", "Can't read the picked file") is told in a toast.
 */
suspend fun checkZip(activity: MainActivity, uri: Uri, onResult: (RomCheck) -> Unit) {
    try {
        onResult(withContext(Dispatchers.IO) { activity.roms.import(uri) })
    } catch (e: Exception) {
        Toast.makeText(activity, e.message ?: "Couldn't add that file", Toast.LENGTH_LONG).show()
    } finally {
        activity.importing = false
        // The resume bump came before the import finished, so the home screen re-reads now.
        activity.refresh++
    }
}

/** The invites waiting for this player, or null when they couldn't be fetched. */
fun loadInvites(context: Context): List<Invite>? = runCatching { Online.friends(context).invites() }.getOrNull()

/** Accepting an invite uses it up at the friend server; the join itself goes through the link code. */
suspend fun joinInviteRoom(context: Context, invite: Invite) = dismissInvite(context, invite)

/** [MainActivity.open] for HomePageContent, which holds the pick as a state. */
fun open(sets: Map<String, String?>, activity: MainActivity, hasBios: Boolean, ask: MutableState<MainActivity.Pick>, game: Game) =
    activity.open(sets, hasBios, { ask.value = it }, game)
