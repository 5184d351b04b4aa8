/*
 * Builds the two-player hub as one composable that keeps every input as remembered state. A
 * network callback tracks whether the phone has internet. A beacon listener fills a map of nearby
 * rooms, which a one-second sweep prunes. A loop polls open online rooms and friends while the hub
 * shows. Each way into a room (host, nearby, key, code, friend or invite) sets a busy status, runs
 * its blocking work on the IO dispatcher, then calls finish on success or fail on any other
 * exception. An AtomicBoolean set on dispose lets the IO work close a room that finishes opening
 * after the page has gone.
 */
package com.taldebex

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.GAMES
import com.taldebex.core.Game
import com.taldebex.core.gameForSet
import com.taldebex.core.net.BeaconListener
import com.taldebex.core.net.Redirected
import com.taldebex.core.net.Refused
import com.taldebex.core.net.Room
import com.taldebex.core.net.explainConnectionTrouble
import com.taldebex.core.net.parseRoomKey
import com.taldebex.core.net.probe
import com.taldebex.core.online.Asked
import com.taldebex.core.online.Blocked
import com.taldebex.core.online.CantJoin
import com.taldebex.core.online.Friend
import com.taldebex.core.online.FriendServer
import com.taldebex.core.online.ListedRoom
import com.taldebex.core.online.OnlineError
import com.taldebex.core.online.OnlineRoom
import com.taldebex.core.online.OnlineRooms
import com.taldebex.core.online.explainOnline
import com.taldebex.core.online.prettyFriendCode
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two-player hub: host a game on this Wi-Fi or online, or join a nearby room, an open online
 * room, a friend's room, or any room by its key or code. Every way in ends the same: [Netplay]
 * holds the room and [onPlay] starts the game screen with netplay on. A [pendingCode] from an
 * invite link is joined as soon as the page opens.
 */
@Composable
fun MultiplayerPage(pendingCode: String?, onBack: () -> Unit, onPlay: (Game) -> Unit) {
    val context = LocalContext.current
    // Remembered so the RomStore and Prefs are built once when the page enters composition, not
    // again on every recomposition.
    val roms = remember { RomStore(context) }
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    // View switches between the hub and the game picker. A null status means no status line is
    // drawn.
    var view by remember { mutableStateOf<TwoPlayer>(TwoPlayer.Hub) }
    var status by remember { mutableStateOf<MpStatus?>(null) }
    // Derived anew on each recomposition: while a host or join runs, the buttons are disabled and
    // picks and joins are ignored.
    val busy = status?.busy == true
    // Whether an online room is listed for anyone to join; locked rooms take their code.
    val openRoom = remember { mutableStateOf(prefs.openRooms) }
    // Whether a failed host or join sends its network log to the backend's problem reports.
    val reports = remember { mutableStateOf(prefs.problemReports) }
    // Set when the page goes away, so a room that was still being made is closed once it exists.
    val left = remember { AtomicBoolean(false) }
    // Runs once, and its dispose step only sets the flag. The flag is read from IO threads inside
    // hostRoom, connectRoom and joinOnline, so it is atomic rather than Compose state.
    DisposableEffect(Unit) { onDispose { left.set(true) } }

    // Checked once when the page is first composed, so a BIOS added while the page stays open is
    // not seen until it is composed again.
    val hasBios = remember { roms.has("neogeo.zip") }
    // Whether this phone can play [set]: the zip, and the BIOS for a Neo Geo game.
    val have = { set: String ->
        val g = gameForSet(set)
        g != null && roms.has("$set.zip") && (!g.neoGeo || hasBios)
    }
    // Each game in GAMES for which RomStore has a set, paired with that set. A Neo Geo game is
    // dropped when the BIOS is missing. It is computed once, like hasBios.
    val ready = remember {
        GAMES.mapNotNull { g -> roms.setFor(g)?.takeIf { !g.neoGeo || hasBios }?.let { g to it } }
    }

    // ---- the phone's internet, kept current by the network callback
    val internet = remember { mutableStateOf(false) }
    // Seeds the state with internetNow before registering, so the page does not read false until
    // the first callback arrives. Without a ConnectivityManager nothing is registered and internet
    // stays false. The empty NetworkRequest matches any network.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (cm == null) onDispose { } else {
            val callback = InternetCallback(Handler(Looper.getMainLooper()), cm, internet)
            internet.value = internetNow(cm)
            // runCatching keeps a refused registration from crashing the page; internet then keeps
            // only its first reading.
            runCatching { cm.registerNetworkCallback(NetworkRequest.Builder().build(), callback) }
            NetworkCallbackDisposable(this, cm, callback)
        }
    }

    // ---- nearby rooms, heard from their beacons; a room not heard for a few seconds is gone
    val found = remember { mutableStateMapOf<String, Pair<FoundHost, Long>>() }
    // The lock is held for the life of the page and handed to MulticastLockDisposable for the
    // dispose step.
    DisposableEffect(Unit) {
        // Wi-Fi drivers drop broadcasts to save power unless a multicast lock is held.
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // Not reference counted, so one release frees it however often it was acquired. A missing
        // WifiManager or a thrown exception yields null, and then there is nothing to release.
        val lock = runCatching { wifi?.createMulticastLock("beacons")?.apply { setReferenceCounted(false); acquire() } }.getOrNull()
        if (lock == null) onDispose { } else MulticastLockDisposable(this, lock)
    }
    DisposableEffect(Unit) {
        val main = Handler(Looper.getMainLooper())
        val listener = runCatching {
            BeaconListener { beacon, address ->
                main.post { found["${address.hostAddress}:${beacon.tcpPort}"] = FoundHost(beacon, address) to SystemClock.elapsedRealtime() }
            }
        }.getOrNull()
        // If the listener could not be made it is null, nothing is closed, and the nearby list
        // stays empty.
        onDispose { listener?.close() }
    }
    // Sweeps once a second on the monotonic clock. A room last heard at 10000 ms is removed at the
    // first sweep after 14000 ms, so it can linger up to about a second past BEACON_GONE_MS.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            val now = SystemClock.elapsedRealtime()
            found.entries.removeAll { now - it.value.second > BEACON_GONE_MS }
        }
    }
    // Sorted by host name. Nearby is mapped from hosts in the same order, so index i in nearby is
    // hosts[i], which the tap handler for nearby rooms relies on.
    val hosts = found.values.map { it.first }.sortedBy { it.beacon.name }
    val nearby = hosts.map { h ->
        val b = h.beacon
        // For an unknown set, game is null and the title falls back to the one the beacon carries.
        val g = gameForSet(b.set)
        HostChoice(
            title = g?.fullTitle ?: b.title, hostName = b.name, have = have(b.set),
            players = b.players, maxPlayers = b.maxPlayers, key = b.key, watchers = b.watchers,
            game = g, set = b.set,
        )
    }

    // ---- the online side: open rooms and friends, refreshed while the hub shows
    val rooms = remember { lazy { Online.rooms(context) } }
    // Plain refs, not state: roomList and friendsSnapshot update them from the IO thread and the
    // loop reads them afterwards, without causing a recomposition. Being remembered, they survive
    // between polls.
    val signedIn = remember { Ref.BooleanRef() }
    val presenceAt = remember { Ref.LongRef() }
    var listed by remember { mutableStateOf<List<ListedRoom>>(emptyList()) }
    var onlineNote by remember { mutableStateOf<String?>(null) }
    var friends by remember { mutableStateOf(FriendsUi()) }
    var blocked by remember { mutableStateOf<List<Blocked>>(emptyList()) }
    var friendBusy by remember { mutableStateOf(false) }
    // The friends show once signed in, which the first room list does.
    var friendsShown by remember { mutableStateOf(false) }
    // Reading the state here makes the page recompose when the callback changes it, which restarts
    // the polling effect below.
    val hasInternet = internet.value
    // Keyed on internet and view, so losing internet or leaving the hub cancels the loop, and
    // coming back starts it again with an immediate fetch. rooms.value creates the OnlineRooms
    // lazily on the first poll, on the IO thread.
    LaunchedEffect(hasInternet, view) {
        if (!hasInternet || view != TwoPlayer.Hub) return@LaunchedEffect
        while (true) {
            // A failure keeps the last room list and only sets the note; a success clears the
            // note.
            withContext(Dispatchers.IO) { roomList(signedIn, context, rooms.value) }
                .onSuccess { listed = it; onlineNote = null }
                .onFailure { onlineNote = explainOnline(it) }
            // Follows the sign-in state that roomList just recorded, so the friends section can
            // appear on the same round.
            friendsShown = signedIn.element
            if (signedIn.element) {
                // On failure the last friends are kept and the explanation is added as their note.
                withContext(Dispatchers.IO) { friendsSnapshot(presenceAt, Online.friends(context), context) }
                    .onSuccess { friends = it }
                    .onFailure { friends = friends.copy(note = explainOnline(it)) }
                // A failure here is ignored and the last blocked list stays.
                withContext(Dispatchers.IO) { runCatching { Online.friends(context).blocked() } }
                    .onSuccess { blocked = it }
            }
            // The wait follows the fetches, so one round takes twenty seconds plus however long
            // the calls took.
            delay(ONLINE_POLL_MS)
        }
    }
    // Only rooms with a code are offered. Online and onlineChoices share their order, so a tap on
    // choice i joins online[i].
    val online = listed.filter { it.code != null }
    val onlineChoices = online.map { r ->
        val g = gameForSet(r.gameSet)
        // A room with no owner name is shown as hosted by "Player".
        OnlineChoice(
            title = g?.fullTitle ?: r.gameSet, hostName = r.ownerName ?: "Player", have = have(r.gameSet),
            members = r.memberCount, maxPlayers = r.maxPlayers, open = r.open, game = g, set = r.gameSet,
        )
    }

    // ---- every way in ends here
    val finish = { game: Game, room: Room, internetRoom: OnlineRoom? ->
        if (internetRoom != null) room.internet = internetRoom
        Netplay.room = room
        Netplay.online = internetRoom
        status = null
        view = TwoPlayer.Hub
        onPlay(game)
    }
    // Shows whyNot's text with an OK action and leaves the view as it is, so a failed host keeps
    // the game picker on screen.
    val fail = { kind: String, code: String?, e: Exception ->
        status = MpStatus(whyNot(e), action = "OK", bad = true)
        // Failures on this side are sent with the network log, when the player allows it.
        Online.reportProblem(context, kind, code, e)
    }

    // Launched in the page's scope, so the coroutine is cancelled when the page leaves
    // composition. The left check inside the IO block closes a room that hostRoom finished making
    // anyway.
    val host = { game: Game, set: String, onlineRoom: Boolean ->
        status = MpStatus(if (onlineRoom) "Making the room online…" else "Opening the room…", busy = true)
        scope.launch {
            try {
                // hostRoom yields the room and, for an online room, its OnlineRoom. It is handed
                // the openRoom state, so the switch's current value decides whether the room is
                // listed.
                val (room, internetRoom) = withContext(Dispatchers.IO) {
                    hostRoom(roms, set, game, onlineRoom, context, openRoom)
                        .also { if (left.get()) closeRoom(it.second, it.first) }
                }
                finish(game, room, internetRoom)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so it is rethrown here before the general
                // branch could report a cancelled host as a failed room.
                throw e
            } catch (e: Exception) {
                // The report kind follows the chosen side: "host-online" or "host-lan".
                fail(if (onlineRoom) "host-online" else "host-lan", null, e)
            }
        }
    }

    // Checks that the game is known and its zip is present before any network work, so a missing
    // ROM fails fast with a message naming the zip.
    val joinNearby = { found: FoundHost ->
        val set = found.beacon.set
        val game = gameForSet(set)
        if (game == null || !have(set)) {
            // Example: a room playing set "kof98" on a phone without it shows "You need kof98.zip
            // for this room: add it first."
            status = MpStatus("You need $set.zip for this room: add it first.", action = "OK", bad = true)
        } else {
            status = MpStatus("Joining ${found.beacon.name}…", busy = true)
            scope.launch {
                try {
                    // connectRoom is given the left flag so a join that completes after the page
                    // is gone can be dealt with on the IO side.
                    val room = withContext(Dispatchers.IO) { connectRoom(roms, set, game, context, found, left) }
                    finish(game, room, null)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail("join-lan", null, e)
                }
            }
        }
    }

    // parseRoomKey yields an address and port, or null for text it can't read.
    val joinKey = { text: String ->
        val target = parseRoomKey(text)
        if (target == null) {
            status = MpStatus("That isn't a room key or an IP address.", action = "OK", bad = true)
        } else {
            status = MpStatus("Knocking…", busy = true)
            scope.launch {
                try {
                    // The probe and the host-name lookup can block, so both run on IO. Only one
                    // redirect is followed: a second Redirected from the owner reaches fail.
                    val found = withContext(Dispatchers.IO) {
                        val (address, port) = target
                        try {
                            FoundHost(probe(address, port), address)
                        } catch (e: Redirected) {
                            // The key named a player, not the room's owner: knock on the owner.
                            val owner = InetAddress.getByName(e.at.host)
                            FoundHost(probe(owner, e.at.port), owner)
                        }
                    }
                    // Runs back on the main thread. joinNearby sets its own status and launches
                    // its own coroutine, and it re-checks the zip, so a key for a game this phone
                    // lacks ends with the "You need" message.
                    joinNearby(found)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail("join-lan", null, e)
                }
            }
        }
    }

    // Uppercases, then keeps only letters and digits: "abc-123" becomes "ABC123" and passes, while
    // "ab-12" becomes "AB12" and is refused for having four.
    val joinCode = { text: String ->
        val clean = text.uppercase().filter { it.isLetterOrDigit() }
        if (clean.length != 6) {
            status = MpStatus("A room code has six letters or digits.", action = "OK", bad = true)
        } else {
            // OnlineRooms.pretty formats the code only for display; the cleaned code is what
            // joinOnline gets.
            status = MpStatus("Joining room ${OnlineRooms.pretty(clean)}…", busy = true)
            scope.launch {
                try {
                    val (game, internetRoom) = withContext(Dispatchers.IO) {
                        // Looks up the room, checks this phone's ROM and BIOS fingerprints, joins,
                        // and closes the room again if the page was left.
                        joinOnline(context, roms, rooms.value, clean, left)
                    }
                    // The room to play comes from inside the OnlineRoom, which finish also
                    // attaches as room.internet.
                    finish(game, internetRoom.room, internetRoom)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail("join-online", clean, e)
                }
            }
        }
    }

    // An invite link's code is joined once, when it arrives.
    LaunchedEffect(pendingCode) { if (pendingCode != null) joinCode(pendingCode) }

    // ---- friends
    val friendAction = { call: FriendServer.() -> String ->
        friendBusy = true
        scope.launch {
            // friendCall runs the server call and yields the message with a fresh FriendsUi. The
            // blocked list is fetched again right after, so a block or unblock shows at once. If
            // that fetch fails it gives null and the old list stays.
            val (result, nowBlocked) = withContext(Dispatchers.IO) {
                friendCall(context, call) to runCatching { Online.friends(context).blocked() }.getOrNull()
            }
            // The message from the call becomes the friends section's note; on failure the old
            // friends stay with the explanation as note.
            result
                .onSuccess { (message, ui) -> friends = ui.copy(note = message) }
                .onFailure { friends = friends.copy(note = explainOnline(it)) }
            nowBlocked?.let { blocked = it }
            friendBusy = false
        }
    }

    // Bound to a local so the PickGame branch can read shown.online after the smart cast.
    when (val shown = view) {
        is TwoPlayer.PickGame -> ArcadeScreen(
            title = if (shown.online) "Host online" else "Host on this Wi-Fi",
            onBack = { view = TwoPlayer.Hub },
            kicker = "Pick a game",
            actions = null,
        ) {
            Column(Modifier.widthIn(max = 960.dp)) {
                // Drawn on the picker too, because a failed host leaves the view there and the
                // error has to show.
                status?.let { MpStatusLine(it) { status = null } }
                if (ready.isEmpty()) {
                    Text("No game is ready to play yet: add a ROM first.", color = Palette.muted, fontSize = 14.sp)
                } else {
                    // PickGameContent gives back a function that draws the picker in the
                    // BoxWithConstraints scope. A pick is dropped while another host or join is
                    // busy.
                    val pick = PickGameContent(ready) { (g, set) -> if (!busy) host(g, set, shown.online) }
                    BoxWithConstraints(Modifier.fillMaxWidth()) { pick(this) }
                }
            }
        }
        TwoPlayer.Hub -> ArcadeScreen(
            title = "2 Player",
            onBack = onBack,
            kicker = "Play together",
            actions = null,
        ) {
            Column(Modifier.widthIn(max = 640.dp)) {
                status?.let { MpStatusLine(it) { status = null } }

                SectionLabel("On this Wi-Fi")
                GoldButton(label = "Host a room", onClick = { view = TwoPlayer.PickGame(online = false) }, enabled = !busy)
                Spacer(Modifier.height(12.dp))
                if (nearby.isEmpty()) {
                    Text("Looking for rooms nearby…", color = Palette.muted, fontSize = 13.sp)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The item callback gets an index into nearby, which maps to the same
                        // index in hosts.
                        val item = NearbyRoomItem(nearby, busy) { i -> joinNearby(hosts[i]) }
                        nearby.indices.forEach { item(it) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The raw text goes to joinKey, which decides whether it is a key or an IP
                // address.
                JoinRow("Room key", "Key or IP address", busy) { joinKey(it) }

                SectionLabel("Online")
                // Only a note: the Host online button stays enabled without internet.
                if (!hasInternet) {
                    Text("No internet: online rooms need it. Rooms on this Wi-Fi still work.",
                        color = Palette.gold, fontSize = 13.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(8.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GoldButton(label = "Host online", onClick = { view = TwoPlayer.PickGame(online = true) }, enabled = !busy)
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(if (openRoom.value) "Open room" else "Locked room", color = Palette.text,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(if (openRoom.value) "Listed for anyone to join" else "Only its code gets anyone in",
                            color = Palette.muted, fontSize = 12.sp)
                    }
                    // Writes both the state, which host reads when a room is made, and Prefs, so
                    // the choice survives the page.
                    Switch(
                        checked = openRoom.value,
                        onCheckedChange = { openRoom.value = it; prefs.openRooms = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = Palette.gold, checkedThumbColor = onGold),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Problem reports", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(if (reports.value) "A failed room sends its network log to help fix it" else "Nothing is sent when a room fails",
                            color = Palette.muted, fontSize = 12.sp)
                    }
                    Switch(
                        checked = reports.value,
                        onCheckedChange = { reports.value = it; prefs.problemReports = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = Palette.gold, checkedThumbColor = onGold),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Shown above the room list, which still holds the rooms from the last successful
                // fetch.
                onlineNote?.let {
                    Text(it, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // "No open rooms" appears only when online, with no error note and an empty list.
                // Offline with no earlier rooms, neither message nor list is drawn.
                if (hasInternet && onlineNote == null && onlineChoices.isEmpty()) {
                    Text("No open rooms right now.", color = Palette.muted, fontSize = 13.sp)
                } else if (onlineChoices.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The code is known to be present, because online was filtered on it.
                        val item = OnlineRoomItem(onlineChoices, busy) { i -> online[i].code?.let(joinCode) }
                        onlineChoices.indices.forEach { item(it) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                JoinRow("Room code", "ABC-123", busy) { joinCode(it) }

                if (friendsShown) {
                    FriendsPage(
                        ui = friends,
                        busy = busy || friendBusy,
                        onAdd = { typed ->
                            friendAction {
                                // The typed friend code is cut down to letters and digits before
                                // the request. Both Asked results are covered, so the when yields
                                // a message in each case.
                                when (request(typed.filter { it.isLetterOrDigit() })) {
                                    Asked.FRIENDS -> "You're friends now."
                                    Asked.ASKED -> "Asked: you're friends once they accept."
                                }
                            }
                        },
                        onShareCode = { friends.myCode?.let { shareFriendCode(context, it) } },
                        onAnswer = { f, accept ->
                            friendAction {
                                // The message is built only after answer returns; an exception
                                // instead goes to friendCall's failure branch.
                                answer(f.id, accept)
                                if (accept) "You and ${f.name} are friends." else "Declined ${f.name}."
                            }
                        },
                        onJoin = { f -> f.room?.let(joinCode) },
                        onRemove = { f ->
                            friendAction {
                                remove(f.id)
                                // An outgoing request is reported as cancelled, any other friend
                                // as removed.
                                if (f.status == Friend.Status.OUTGOING) "Request to ${f.name} cancelled." else "Removed ${f.name}."
                            }
                        },
                        onBlock = { f -> friendAction { block(f.id); "Blocked ${f.name}." } },
                        blocked = blocked,
                        onUnblock = { b -> friendAction { unblock(b.id); "Unblocked ${b.name}." } },
                        onJoinInvite = { inv ->
                            friends = friends.copy(invites = friends.invites - inv)
                            scope.launch(Dispatchers.IO) { dismissInvite(context, inv) }
                            joinCode(inv.room)
                        },
                        onDismissInvite = { inv ->
                            friends = friends.copy(invites = friends.invites - inv)
                            scope.launch(Dispatchers.IO) { dismissInvite(context, inv) }
                        },
                    )
                }
            }
        }
    }
}

/** A nearby room not heard from for this long has gone. Beacons come once a second. */
private const val BEACON_GONE_MS = 4_000L

/** How often the open rooms and the friends list are fetched again while the hub shows. */
private const val ONLINE_POLL_MS = 20_000L

/**
 * Looks the room with code [clean] up and joins it, with this phone's copy of the room's game.
 * Closes it again at once when the page was [left] meanwhile.
 */
private suspend fun joinOnline(
    context: Context,
    roms: RomStore,
    rooms: OnlineRooms,
    clean: String,
    left: AtomicBoolean,
): Pair<Game, OnlineRoom> {
    // Each missing piece throws CantJoin, whose message whyNot shows to the player as it is.
    val info = joinInfo(context, rooms, clean) ?: throw CantJoin("No room ${OnlineRooms.pretty(clean)}.")
    val game = gameForSet(info.gameSet) ?: throw CantJoin("That room plays a game this app doesn't know.")
    // A null fingerprint means the zip is not in the RomStore.
    val rom = roms.fingerprint("${info.gameSet}.zip") ?: throw CantJoin("You need ${info.gameSet}.zip for this room: add it first.")
    // A game that is not Neo Geo sends 0 in place of a BIOS fingerprint.
    val bios = if (game.neoGeo) roms.fingerprint("neogeo.zip") ?: throw CantJoin("You need the Neo Geo BIOS for this room: add it first.") else 0L
    // The player's name, the ROM and BIOS fingerprints, the emulator build and the device id all
    // go to the join call.
    val joined = rooms.join(
        info, Online.playerName(context), info.gameSet, rom, bios,
        emulatorBuild(context), Prefs(context).deviceId,
    )
    // Closed before the room is returned, so a page left during the join does not keep a live
    // room.
    if (left.get()) joined.close()
    return game to joined
}

/** What to tell the player when hosting or joining failed. */
private fun whyNot(e: Throwable): String = when (e) {
    is CantJoin, is Refused, is IllegalStateException -> e.message ?: "That room can't be joined."
    is OnlineError -> explainOnline(e)
    else -> explainConnectionTrouble(e) ?: explainOnline(e)
}

/** Hands the friend code to whatever app the player picks to send it. */
private fun shareFriendCode(context: Context, code: String) {
    // The text carries the code in its pretty form, and the chooser lets the player pick the app.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Add me as a friend: my code is ${prettyFriendCode(code)}")
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, "Share your friend code").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The hub's status line: a dot, the text, and its action when there is one. */
@Composable
private fun MpStatusLine(status: MpStatus, onAction: () -> Unit) {
    // Bad wins over busy: a failed status is red, one in progress is gold, anything else is green.
    val color = when {
        status.bad -> Palette.red
        status.busy -> Palette.gold
        else -> Palette.green
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(color)
        Spacer(Modifier.width(10.dp))
        // The text takes the status color only when bad; otherwise it uses the normal text color.
        Text(
            status.text, color = if (status.bad) color else Palette.text,
            fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f),
        )
        status.action?.let {
            Spacer(Modifier.width(8.dp))
            GhostButton(label = it, onClick = onAction, compact = true)
        }
    }
    Spacer(Modifier.height(12.dp))
}

/** A field for a room key or code, with its Join button. */
@Composable
private fun JoinRow(label: String, placeholder: String, busy: Boolean, onJoin: (String) -> Unit) {
    // Each JoinRow keeps its own text, and a join does not clear it.
    var text by remember { mutableStateOf("") }
    // The same guard serves the keyboard submit and the button, so blank text or a busy page does
    // nothing either way.
    val join = { if (!busy && text.isNotBlank()) onJoin(text) }
    Row(verticalAlignment = Alignment.Bottom) {
        ArcadeField(
            value = text,
            onValueChange = { text = it },
            label = label,
            modifier = Modifier.weight(1f),
            placeholder = placeholder,
            keyboard = KeyboardType.Ascii,
            onSubmit = join,
        )
        Spacer(Modifier.width(12.dp))
        GhostButton(label = "Join", onClick = join, enabled = !busy && text.isNotBlank())
    }
}
