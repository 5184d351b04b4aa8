package com.taldebex

import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.LibretroDroid
import com.swordfish.libretrodroid.Variable
import com.taldebex.core.Anchor
import com.taldebex.core.Character
import com.taldebex.core.DetectSpec
import com.taldebex.core.Detection
import com.taldebex.core.FACE_KEYS
import com.taldebex.core.FaceKeeper
import com.taldebex.core.Game
import com.taldebex.core.Key
import com.taldebex.core.Layout
import com.taldebex.core.Move
import com.taldebex.core.Pad
import com.taldebex.core.Picture
import com.taldebex.core.Ram
import com.taldebex.core.Roster
import com.taldebex.core.SeatWatch
import com.taldebex.core.Timing
import com.taldebex.core.detect
import com.taldebex.core.detectSpec
import com.taldebex.core.fightHud
import com.taldebex.core.gameById
import com.taldebex.core.loadRoster
import com.taldebex.core.portraitSpec
import com.taldebex.core.shows
import com.taldebex.core.toArrows
import com.taldebex.core.net.ChatFilter
import com.taldebex.core.net.ChatLine
import com.taldebex.core.net.Room
import com.taldebex.core.net.parseRoomKey
import com.taldebex.core.online.Friend
import com.taldebex.core.online.OnlineRooms
import com.taldebex.core.online.ReportReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/** One byte of the running game's RAM, or null when it can't be read. */
fun readByte(addr: Int): Int? = LibretroDroid.readMemory(addr, 1).firstOrNull()?.toInt()?.and(0xFF)

/**
 * The game screen: the emulator, the touch controls laid over it, and the dialogs on top.
 * Started with the extras "game" (game id), "set" (ROM set) and "netplay".
 */
class GameActivity : ComponentActivity() {

    lateinit var game: Game
    lateinit var set: String
    lateinit var retroView: GLRetroView
    lateinit var hud: HudView
    lateinit var pad: Pad
    lateinit var detectInfo: TextView

    val prefs by lazy { Prefs(this) }
    private val roms by lazy { RomStore(this) }

    /** The state saved from the pause menu, one per set. */
    val stateFile: File get() = File(filesDir, "states/$set.state")
    /** The automatic save the game continues from. */
    val autoStateFile: File get() = File(filesDir, "states/$set.auto")

    /** What is on top of the match; null while playing. */
    var dialog: GameDialog? by mutableStateOf(null)
    var announcement: Announcement? by mutableStateOf(null)
    var look: Look by mutableStateOf(Look(ScreenMode.WIDE, StickMode.FLOATING, HudView.DEFAULT_SIZE, DEFAULT_OPACITY, LabelMode.SUPERS, true, false, 2, 4))

    @Volatile var destroyed = false
    /** Frames the emulator has run; 0 before the first. */
    @Volatile var frame = 0L
    val paused: Boolean get() = localPaused

    /** The seat this phone plays, or -1 while watching. */
    val localPlayer: Int get() = room?.let { if (it.watching) -1 else it.localPlayer } ?: 0

    /** Since when each of the game's seats has been out: the frames keep it, a seat's ask reads it. */
    val seatWatch: SeatWatch? by lazy { game.aiSeats?.let { SeatWatch(it) } }

    // Fighters, read from RAM.
    var roster: Roster? = null
    var team: List<String?> by mutableStateOf(emptyList())
    var active by mutableStateOf(0)
    var groundBase = 0
    var fightMarks: List<Anchor>? = null
    /** Whether the last frame looked at showed the fight screen. */
    private var inFight = false
    var faces: Faces? = null
    private var faceKeeper: FaceKeeper? = null

    // ---- netplay ----
    var room: Room? = null
    /** Set on the room's thread while a seating is being loaded. */
    @Volatile var seating = false
    var netStarted = false
    var netLost = false
    /** The local pad as libretro joypad bits; also what is sent to the room. */
    @Volatile var localMask = 0
    var tapKey: Key? = null
    var tapFrames = 0
    var askedWith: Key? = null
    var lastSumFrame = -1L
    var lastNetFrame = -1
    var remotePaused = false
    var localPaused = false
    var catchingUp = false
    var wasWatching: Boolean? = null
    var roomUi: RoomUi? by mutableStateOf(null)

    /** The chat of this room, oldest first; the last lines also show as bubbles. */
    var chatLines: List<ChatShown> by mutableStateOf(emptyList())
    var chatOpen by mutableStateOf(false)
    var chatUnread by mutableStateOf(0)
    var chatMuted: Set<String> by mutableStateOf(emptySet())
    /** Who is talking now (online rooms). */
    var speaking: List<String> by mutableStateOf(emptyList())
    private var chatKeys = 0L
    private var friendsToInvite: List<RoomFriend> = emptyList()
    private var rejoining: Job? = null
    /** Frames to hold still so that the others catch up. */
    private var netWait = 0
    private var networkWatch: ConnectivityManager.NetworkCallback? = null

    fun updateRoomUi() {
        val r = room ?: run { roomUi = null; return }
        val online = r.internet
        val rules = r.voiceRules
        val others = r.members.map { m ->
            RoomPerson(m.name, m.seat, host = m.id == r.ownerId, away = m.away, line = m.line, id = m.id, voiceMuted = m.id in rules.muted)
        }
        roomUi = RoomUi(
            key = online?.let { OnlineRooms.pretty(it.code) } ?: r.key,
            maxPlayers = r.maxPlayers,
            people = listOf(RoomPerson(r.name, r.localPlayer, you = true, host = r.isOwner, line = r.me?.line ?: 0, voiceMuted = r.me?.id in rules.muted)) + others,
            watching = r.watching,
            online = online != null,
            pingMs = r.pingMs,
            open = online?.open,
            canOpen = r.isOwner && online?.canOpen == true,
            voiceHost = r.isOwner && online != null,
            watchersListen = rules.watchersListen,
            friends = friendsToInvite,
        )
        // The owner's waiting room gives way to the game once someone is in.
        if (dialog == GameDialog.Room(true) && r.members.isNotEmpty()) closeDialog()
    }

    fun show(d: GameDialog) {
        dialog = d
        if (!localPaused) pauseEmulation()
        if (d is GameDialog.Room) loadFriendsToInvite()
    }

    // A player's pause is the room's: on a LAN it holds the others too.
    fun pauseEmulation() {
        localPaused = true
        applyNetFreeze()
        if (room?.watching == false) sendNet { it.sendPause(true) }
    }

    fun resumeEmulation() {
        localPaused = false
        applyNetFreeze()
        if (room?.watching == false) sendNet { it.sendPause(false) }
    }

    fun applyNetFreeze() {
        LibretroDroid.setFrozen(seating || remotePaused || localPaused || netWait > 0)
    }

    // Voice goes over online rooms only; the owner's rules and the settings decide.
    fun applyVoice() {
        val r = room ?: return
        val online = r.internet ?: return
        val rules = r.voiceRules
        // A watcher hears and talks only when the owner lets watchers listen.
        val shut = r.watching && !rules.watchersListen
        val send = look.micOpen && look.voices && !shut
        val volumes = r.members.filter { it.host.isNotEmpty() }.associate { m ->
            val quiet = !look.voices || shut || m.id in rules.muted || m.name in chatMuted
            m.host to if (quiet) 0.0 else look.voiceVolume.toDouble()
        }
        ApplyVoice(online.transport, send, volumes)()
        AndroidRtc.get(this).talking(send)
    }

    fun heardChat(room: Room, line: ChatLine) {
        if (room !== this.room) return
        val text = if (look.chatFilter) ChatFilter.clean(line.text) else line.text
        addChat(ChatShown(chatKeys++, line.from, line.name, line.device, text, line.quick, false, System.currentTimeMillis(), line.text))
        if (!chatOpen && line.name !in chatMuted) chatUnread++
    }

    /** Sends a chat line to the room and shows it as ours. */
    fun say(text: String, quick: Boolean) {
        val r = room ?: return
        val clean = Room.cleanChat(text) ?: return
        addChat(ChatShown(chatKeys++, r.localPlayer, r.name, prefs.deviceId, clean, quick, true, System.currentTimeMillis()))
        sendNet { it.say(clean, quick) }
    }

    private fun addChat(line: ChatShown) {
        chatLines = (chatLines + line).takeLast(CHAT_KEEP)
    }

    /** Mutes or unmutes a chatter by name, in chat and voice, and keeps it. */
    fun muteChatter(name: String, mute: Boolean) {
        chatMuted = if (mute) chatMuted + name else chatMuted - name
        prefs.mutedPlayers = chatMuted
        applyVoice()
    }

    /** The server id of the player who said [line], in an online room; null when not known. */
    private fun playerOf(line: ChatShown): String? =
        room?.takeIf { it.internet != null }?.members?.firstOrNull { it.id == line.from }?.host?.ifEmpty { null }

    /** From a chat line: asks its player to be friends (online rooms). */
    fun addFriendOf(line: ChatShown) {
        val player = playerOf(line) ?: return
        netCall("Friend request sent to ${line.name}") { RequestFriendById(this, player)().exceptionOrNull() }
    }

    /** From a chat line: blocks its player (online rooms) and mutes them here. */
    fun blockChatter(line: ChatShown) {
        val player = playerOf(line) ?: return
        muteChatter(line.name, true)
        netCall("${line.name} is blocked") { BlockFriendError(this, player)() }
    }

    /** From a chat line: reports its player, with what they said, to the online room's service. */
    fun reportChatter(line: ChatShown, reason: ReportReason) {
        val player = playerOf(line) ?: return
        val code = room?.internet?.code
        netCall("Thanks: the report is sent") {
            runCatching { Online.reports(this).report(player, reason, code, line.said) }.exceptionOrNull()
        }
    }

    /** The owner's voice rules: mutes or unmutes [person] for everyone. */
    fun muteVoice(person: RoomPerson) {
        sendNet { r ->
            val muted = r.voiceRules.muted
            r.voiceRules = r.voiceRules.copy(muted = if (person.id in muted) muted - person.id else muted + person.id)
            runOnUiThread { updateRoomUi(); applyVoice() }
        }
    }

    /** The owner's voice rules: whether watchers hear the voices. */
    fun letWatchersListen(listen: Boolean) {
        sendNet { r ->
            r.voiceRules = r.voiceRules.copy(watchersListen = listen)
            runOnUiThread { updateRoomUi(); applyVoice() }
        }
    }

    /** Runs [call] off the main thread and tells its outcome as a callout. */
    private fun netCall(done: String, call: () -> Throwable?) {
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { call() }
            announce(if (error == null) done else error.message ?: "That didn't work")
        }
    }

    /** The friends the room screen offers to invite: online rooms only. */
    private fun loadFriendsToInvite() {
        if (room?.internet == null) return
        lifecycleScope.launch {
            val friends = withContext(Dispatchers.IO) { FriendsToInviteLoader(this@GameActivity)() } ?: return@launch
            friendsToInvite = friends.filter { it.status == Friend.Status.FRIEND }
                .map { f -> RoomFriend(f.id, f.name, f.icon, friendStatus(f), friendsToInvite.any { it.id == f.id && it.invited }) }
            updateRoomUi()
        }
    }

    /** Invites [friend] into this online room. */
    fun invite(friend: RoomFriend) {
        val online = room?.internet ?: return
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { InviteFriendError(this@GameActivity, friend, online.code)() }
            if (error == null) friendsToInvite = friendsToInvite.map { if (it.id == friend.id) it.copy(invited = true) else it }
            announce(if (error == null) "${friend.name} is invited" else error.message ?: "Couldn't invite ${friend.name}")
            updateRoomUi()
        }
    }

    fun netEnded(reason: String) {
        val r = room ?: return
        leaveRoom(r)
        if (!destroyed) show(GameDialog.Error(reason, "The room closed"))
    }

    /** Leaves [r] (and its online room), disarms the core's lockstep and plays on alone. */
    fun leaveRoom(r: Room) {
        val online = r.internet
        room = null
        if (Netplay.room === r) Netplay.room = null
        if (Netplay.online === online) Netplay.online = null
        rejoining?.cancel()
        thread(isDaemon = true, name = "room-leave") { runCatching { closeRoom(online, r) } }
        netStarted = false
        netLost = false
        remotePaused = false
        netWait = 0
        LibretroDroid.setNetplay(false, -1, game.players, 12, 0)
        applyNetFreeze()
        roomUi = null
    }

    fun reconnect(room: Room, reason: String) {
        if (destroyed || this.room !== room) return
        netLost = true
        announce("$reason. Getting back in…")
        Online.reportProblem(this, "room-lost", room.internet?.code ?: room.key, reason = reason)
        tryRejoinNow()
    }

    // While the link is lost, tries to get back into the room now, then every few seconds.
    fun tryRejoinNow() {
        val old = room ?: return
        if (!netLost || destroyed) return
        rejoining?.cancel()
        rejoining = lifecycleScope.launch {
            for (attempt in 1..REJOIN_TRIES) {
                val back = withContext(Dispatchers.IO) { runCatching { rejoin(old) }.getOrNull() }
                if (back != null) {
                    room = back
                    Netplay.room = back
                    netStarted = false
                    NetplayStart(back, this@GameActivity, game.aiSeats, seatWatch).run()
                    return@launch
                }
                delay(REJOIN_MS * attempt)
            }
            netEnded("Lost the room")
        }
    }

    /** Joins [old]'s room again as this phone; the owner gives a returning phone its seat back. */
    private fun rejoin(old: Room): Room {
        val online = old.internet
        runCatching { closeRoom(online, old) }
        if (online != null) {
            val rooms = Online.rooms(this)
            val again = rooms.join(rooms.find(online.code), old.name, old.set, old.rom, old.bios, emulatorBuild(this), prefs.deviceId)
            again.room.internet = again
            Netplay.online = again
            return again.room
        }
        val (address, port) = parseRoomKey(old.key) ?: error("The room has no key to find it by")
        return Room.join(address, port, old.name, old.set, old.rom, old.bios, emulatorBuild = emulatorBuild(this), deviceId = prefs.deviceId)
    }

    fun gameMs(): Long = frame * 1000 / 60

    /** Called once per frame after the pad is read, instead of handing the
     * local pad to port 0. */
    fun netFrame(frame: Long) {
        if (lastNetFrame >= 0) lastNetFrame++
        // The owner keeps each seat's clock as the game runs, so a seat's hold counts from when it went out.
        val seats = game.aiSeats
        if (seats != null && room?.isOwner == true) seats.offsets.indices.forEach { s -> seats.isOut(s, ::readByte)?.let { seatWatch?.sample(s, it, gameMs()) } }
        netTick()
    }

    /**
     * Hands the room the local pad up to the core's frame plus the delay (the room passes it to the
     * core as this seat's input). A watcher's COIN or START asks for a free seat instead.
     */
    private fun netTick() {
        val r = room ?: return
        if (!netStarted || seating) return
        if (lastNetFrame < 0) {
            val net = LibretroDroid.getNetState()
            if (net.size <= 4) return
            lastNetFrame = ByteBuffer.wrap(net, 0, 4).int
        }
        if (r.watching) {
            val asked = when {
                localMask and (1 shl COIN_BIT) != 0 -> Key.COIN
                localMask and (1 shl START_BIT) != 0 -> Key.START
                else -> null
            }
            if (asked != null && askedWith == null) {
                askedWith = asked
                sendNet { it.sit() }
            }
            return
        }
        val emulated = lastNetFrame
        sendNet { net ->
            val wait = net.sampleUpTo(emulated) {
                var mask = localMask
                val tap = tapKey
                // A key asked for while watching is pressed for a few frames once seated.
                if (tap != null && tapFrames > 0) {
                    mask = mask or (1 shl if (tap == Key.COIN) COIN_BIT else START_BIT)
                    if (--tapFrames == 0) tapKey = null
                }
                mask
            }
            if (wait > 0) runOnUiThread {
                if (netWait == 0) { netWait = wait; applyNetFreeze() }
            }
        }
    }

    /** Starts the room once the game runs (the "netplay" extra). */
    fun startNetplay() {
        val r = Netplay.room ?: run { show(GameDialog.Error("The room closed before the game started.", "Can't join the room")); return }
        room = r
        Netplay.online?.takeIf { it.room === r }?.let { r.internet = it }
        chatMuted = prefs.mutedPlayers
        lifecycleScope.launch { NetplayStart(r, this@GameActivity, game.aiSeats, seatWatch).run() }
        // The pad goes out even while the core waits for the others' inputs.
        lifecycleScope.launch {
            while (true) {
                netTick()
                if (netWait > 0 && --netWait == 0) applyNetFreeze()
                delay(16)
            }
        }
        lifecycleScope.launch { GameActivityTellFriendsLoop(this@GameActivity).run(this) }
        r.internet?.let { online ->
            lifecycleScope.launch {
                val levels = GameActivityWatchSpeakersLevels(online.transport)
                while (true) {
                    val heard = withContext(Dispatchers.IO) { levels() }
                    val members = room?.members.orEmpty()
                    speaking = heard.filter { it.value > SPEAKING_LEVEL }.keys.mapNotNull { h -> members.firstOrNull { it.host == h }?.name }
                    delay(300)
                }
            }
        }
        val cm = getSystemService(ConnectivityManager::class.java)
        networkWatch = GameActivityWatchNetworkCallback(Ref.ObjectRef(), this)
            .also { w -> runCatching { cm?.registerDefaultNetworkCallback(w) } }
        applyVoice()
    }

    /** Leaves the room for good when the screen goes. */
    private fun stopNetplay() {
        networkWatch?.let { w -> runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(w) } }
        networkWatch = null
        if (isFinishing) room?.let { leaveRoom(it) }
    }

    /** Overlays of the room (chat, voice, room screen); drawn over the game. */
    @Composable
    fun NetOverlay() {
        if (room != null || chatLines.isNotEmpty()) RoomOverlay(this)
    }

    /** The room dialogs: [GameDialog.Room] and [GameDialog.LoadForEveryone]. */
    @Composable
    fun NetDialog(d: GameDialog) {
        when (d) {
            is GameDialog.Room -> RoomScreen(this, d.first)
            GameDialog.LoadForEveryone -> LoadForEveryoneDialog(this)
            else -> {}
        }
    }
    // ---- end of netplay ----

    /** The layout editor is up: the HUD's controls drag instead of play. */
    var editingLayout by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown game closes the screen at once.
        game = intent.getStringExtra("game")?.let { gameById(it) } ?: run { finish(); return }
        set = intent.getStringExtra("set") ?: roms.setFor(game) ?: game.sets.first()
        look = prefs.look()
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val overlay = ComposeView(this).apply { setContent { GameOverlay(this@GameActivity) } }
        setContentView(root)
        onBackPressedDispatcher.addCallback(this) {
            when {
                editingLayout -> endLayoutEdit()
                dialog != null -> closeDialog()
                else -> show(GameDialog.Pause)
            }
        }

        // A game without its files or the BIOS doesn't start: only the error shows.
        val missing = missingFiles()
        if (missing != null) {
            root.addView(overlay, MATCH, MATCH)
            show(GameDialog.Error(missing))
            return
        }

        retroView = GLRetroView(this, GLRetroViewData(this).apply {
            gameFilePath = roms.file("$set.zip").absolutePath
            // The BIOS sits next to the games.
            systemDirectory = roms.dir.absolutePath
            savesDirectory = File(filesDir, "saves").apply { mkdirs() }.absolutePath
            variables = game.coreOptions(set).map { (k, v) -> Variable(k, v) }.toTypedArray()
        })
        lifecycle.addObserver(retroView)
        retroView.frameListener = ::onFrame
        pad = Pad(::sendKey) { frame }
        hud = HudView(this, hudListener)
        detectInfo = TextView(this).apply {
            setTextColor(Color.WHITE); setBackgroundColor(Color.argb(160, 0, 0, 0)); textSize = 11f
            visibility = View.GONE
        }
        root.addView(retroView, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
        root.addView(hud, MATCH, MATCH)
        root.addView(detectInfo, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.START))
        root.addView(overlay, MATCH, MATCH)
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitScreen(root) }

        roster = game.roster?.let { loadRoster(it) }
        if (roster != null) {
            team = prefs.team(game.id, game.teamSize)
            active = prefs.active(game.id).coerceIn(0, (game.teamSize - 1).coerceAtLeast(0))
        }
        faces = Faces(this, game.id, roster).also { f ->
            faceKeeper = FaceKeeper(f::pixels, f::allPixels)
            hud.faceOf = { f.bitmap(it) }
        }
        fightMarks = fightHud(game.roster)
        hud.tweaks = prefs.tweaks(layoutKey)
        applyLook()

        // The play counts on the profile, and home offers to continue this game.
        prefs.lastGame = game.id
        lifecycleScope.launch(Dispatchers.IO) { runCatching { Online.account(this@GameActivity).recordPlay(game.id) } }

        if (intent.getBooleanExtra("netplay", false)) startNetplay()
        else lifecycleScope.launch { resumeWhereLeft(this, autoStateFile.takeIf { it.isFile }) }
        detectSpec(game.roster)?.let { spec -> lifecycleScope.launch { DetectionLoop(this@GameActivity, spec).run() } }
    }

    override fun onPause() {
        super.onPause()
        // Leaving keeps where the game was, as the minute refresh does.
        if (::retroView.isInitialized && room == null) readAutoState()?.let { keepAutoState(it) }
    }

    override fun onDestroy() {
        destroyed = true
        stopNetplay()
        super.onDestroy()
    }

    /** Why the game can't start (its zip or the BIOS is missing), or null when it can. */
    private fun missingFiles(): String? = when {
        !roms.has("$set.zip") -> "$set.zip isn't on this phone. Add it from the home screen."
        game.neoGeo && !roms.has("neogeo.zip") ->
            "${game.title} needs the Neo Geo BIOS (neogeo.zip). Add it from the home screen."
        else -> null
    }

    /** The game's picture in the shape the screen setting asks for, centred. */
    private fun fitScreen(root: View) {
        val w = root.width; val h = root.height
        if (w == 0 || h == 0) return
        val aspect = look.screen.aspect
        val (vw, vh) = when {
            aspect == null -> w to h
            w > h * aspect -> (h * aspect).toInt() to h
            else -> w to (w / aspect).toInt()
        }
        val lp = retroView.layoutParams as FrameLayout.LayoutParams
        if (lp.width != vw || lp.height != vh) {
            lp.width = vw; lp.height = vh
            retroView.post { retroView.layoutParams = lp }
        }
    }

    /** After each frame: macros and turbo step, the HUD's sweeps move, and the room gets the pad. */
    private fun onFrame(f: Long) {
        frame = f
        pad.onFrame()
        hud.onFrame(f)
        if (room != null) netFrame(f)
    }

    /** A key of the pad, as the game's libretro joypad bit; alone it goes straight to port 0. */
    private fun sendKey(key: Key, down: Boolean) {
        val id = when (key) {
            Key.UP -> 4; Key.DOWN -> 5; Key.LEFT -> 6; Key.RIGHT -> 7
            Key.COIN -> COIN_BIT; Key.START -> START_BIT
            else -> game.padMap.id(FACE_KEYS.indexOf(key))
        }
        // A button the game's pad layout leaves unbound does nothing.
        if (id < 0) return
        localMask = if (down) localMask or (1 shl id) else localMask and (1 shl id).inv()
        if (room == null) retroView.setInput(0, localMask)
    }

    private val hudListener = object : HudView.Listener {
        override fun onPlay(cmd: String, move: Move?): Int = pad.play(cmd, jumpFirst = move?.airOnly == true)
        override fun onKey(key: Key, down: Boolean) = pad.press(key, down)
        override fun onDir(dir: Int) = pad.setDir(dir)
        override fun onFlip() {
            pad.facingLeft = !pad.facingLeft
            hud.state = hud.state.copy(facingLeft = pad.facingLeft)
        }
        override fun onMenu() = show(GameDialog.Pause)
        override fun onSlot(index: Int) { if (roster != null) show(GameDialog.Roster(index)) }
        override fun onRun(on: Boolean) = if (on) pad.startRun() else pad.stopRun()
        override fun onBlock(relDir: Int?) = pad.setHold(relDir)
        override fun onRapid() {
            val key = game.autofire ?: return
            pad.setRapid(key, !pad.isRapid(key))
            refreshHud()
        }
    }

    /** Where the layout editor keeps this kind of layout's changes. */
    val layoutKey: String get() = "${game.layout.name}.${game.faceButtons.size}"

    /** Puts the settings in force: the HUD's look, macro timing, sound, the screen shape. */
    fun applyLook() {
        val l = look
        pad.timing = Timing(step = l.stepFrames, press = l.pressFrames)
        retroView.audioEnabled = l.sound
        retroView.volume = l.volume
        hud.opacity = l.opacity
        (retroView.parent as? View)?.let { fitScreen(it) }
        refreshHud()
    }

    /** The fighter the HUD's moves belong to: the active team slot's character. */
    fun activeCharacter(): Character? = team.getOrNull(active)?.let { roster?.character(it) }

    /** Custom moves are kept per game and character. */
    fun movesKey(c: Character) = "${game.id}.${c.id}"

    fun movesOf(c: Character): List<Move> = prefs.customMoves(movesKey(c)) ?: c.moves

    /** The Super Art the game shows chosen (Street Fighter III); null while none is read. */
    var superArt: Int? = null

    /** What the HUD and the Moves tab offer of [c]'s moves: of its supers, the chosen Super Art's only. */
    fun movesOffered(c: Character): List<Move> = movesOf(c).filter { superArt == null || it.superArt == null || it.superArt == superArt }

    /** Rebuilds what the HUD shows from the game, the team and the settings. */
    fun refreshHud() {
        val l = look
        val rapid = game.autofire
        hud.state = HudView.State(
            layout = game.layout,
            faceButtons = game.faceButtons,
            labels = game.buttons,
            moves = (activeCharacter()?.let { movesOffered(it) } ?: emptyList()) + game.moves,
            system = buildList {
                game.power?.let { add(HudView.SysButton(it.shortName, toArrows(it.cmd), it.cmd, power = true)) }
                game.extraMoves.forEach { add(HudView.SysButton(it.shortName, toArrows(it.cmd), it.cmd)) }
                if (rapid != null && l.rapidFire) add(HudView.SysButton("RAPID", rapid.name, null, on = pad.isRapid(rapid)))
                if (game.stickRun && game.layout == Layout.BRAWLER) add(HudView.SysButton("RUN", "hold", null, hold = true))
            },
            slots = if (roster == null) emptyList()
                else team.mapIndexed { i, id -> HudView.Slot(id?.let { roster?.character(it)?.name }, i == active) },
            facingButton = game.layout == Layout.FIGHTER,
            facingLeft = pad.facingLeft,
            size = l.size,
            leftHanded = l.leftHanded,
            labelMode = l.labelMode,
            stick = l.stick,
            haptics = l.haptics,
            block = game.versus,
            run = game.stickRun,
        )
    }

    /** Saves a changed setting and puts it in force. */
    fun changeLook(change: Prefs.() -> Unit) {
        prefs.change()
        look = prefs.look()
        applyLook()
        // The voice settings reach the room at once.
        applyVoice()
    }

    // ---- the layout editor ----

    fun startLayoutEdit() {
        dialog = null
        editingLayout = true
        hud.editing = true
    }

    fun endLayoutEdit() {
        prefs.setTweaks(layoutKey, hud.tweaks)
        hud.editing = false
        editingLayout = false
        resumeEmulation()
    }

    // ---- team ----

    /** Puts a character in a team slot and makes it the active fighter. */
    fun pick(slot: Int, c: Character) {
        team = team.toMutableList().also { it[slot] = c.id }
        active = slot
        prefs.setTeam(game.id, team)
        prefs.setActive(game.id, slot)
        refreshHud()
    }

    /** Shows a callout over the game. */
    fun announce(text: String, big: Boolean = false) {
        announcement = Announcement(text, big)
    }

    /** Closes the dialog on top and goes on playing. */
    fun closeDialog() {
        dialog = null
        resumeEmulation()
    }

    // ---- saving ----

    /** Loads a state file into the game; false when it is missing or doesn't fit. */
    fun restoreFromFile(file: File): Boolean =
        runCatching { LoadAloneRestore(this, LoadAloneFileBytes(file)())() }.getOrDefault(false)

    /** The state to keep as the automatic save, or null when it can't be had. */
    fun readAutoState(): ByteArray? = runCatching { retroView.serializeState() }.getOrNull()

    fun keepAutoState(state: ByteArray) {
        lifecycleScope.launch(Dispatchers.IO + NonCancellable) {
            runCatching { autoStateFile.parentFile?.mkdirs(); autoStateFile.writeBytes(state) }
        }
    }

    /** Pause menu: keeps the game as it is now in [stateFile]. */
    fun saveState() {
        lifecycleScope.launch {
            val state = captureState()
            val ok = state != null && withContext(Dispatchers.IO) {
                runCatching { stateFile.parentFile?.mkdirs(); writeStateFile(state) }.isSuccess
            }
            announce(if (ok) "Game saved" else "Couldn't save the game")
        }
    }

    /** Pause menu: goes back to the state saved in [stateFile]. */
    fun loadState() {
        lifecycleScope.launch {
            val ok = stateFile.isFile && withContext(Dispatchers.IO) { restoreFromFile(stateFile) }
            announce(if (ok) "Game loaded" else if (stateFile.isFile) "Couldn't load the saved game" else "Nothing saved yet")
        }
    }

    /** Pause menu: the game from the start, without its automatic save. */
    fun startOver() {
        StartOverReset(this).run()
        announce("Starting over")
    }

    // ---- fighters ----

    /** The game's RAM in the spec's windows, or null when a window can't be read whole. */
    suspend fun readRam(spec: DetectSpec, windows: List<Pair<Int, Int>> = spec.windows): Ram? {
        val parts = windows.map { (start, length) -> start to LibretroDroid.readMemory(start - spec.memoryBase, length) }
        if (parts.zip(windows).any { (p, w) -> p.second.size != w.second }) return null
        return Ram(parts, spec.swap)
    }

    /** Whether the game's picture shows the fight screen, for games that mark it. */
    fun seeFight(d: Detection, marks: List<Anchor>) {
        val width = portraitSpec(game.roster)?.width ?: retroView.videoWidth
        inFight = shows(Picture(retroView.videoWidth, retroView.videoHeight, retroView.grabFrame()), marks, width)
    }

    /** Follows the fighters read from RAM: the team, the active fighter and facing. */
    fun onDetected(d: Detection) {
        if (prefs.detectInfo) {
            detectInfo.text = "round ${d.inRound} team ${d.team} active ${d.active} slot ${d.activeSlot} " +
                "facing ${if (d.facingLeft) "left" else "right"} x ${d.x}/${d.otherX}"
            detectInfo.visibility = View.VISIBLE
        } else detectInfo.visibility = View.GONE
        // Outside a round, or off the fight screen where the game marks it, RAM holds no fighters.
        if (!d.inRound || (fightMarks != null && !inFight)) return
        var changed = false
        if (roster != null && d.teamKnown && d.team.isNotEmpty() && d.team.take(game.teamSize) != team) {
            team = List(game.teamSize) { d.team.getOrNull(it) }
            prefs.setTeam(game.id, team)
            changed = true
        }
        d.activeSlot?.takeIf { it != active && it < team.size }?.let {
            active = it
            prefs.setActive(game.id, it)
            changed = true
        }
        if (d.facingLeft != pad.facingLeft) {
            pad.facingLeft = d.facingLeft
            changed = true
        }
        if (d.superArt != superArt) {
            superArt = d.superArt
            changed = true
        }
        if (changed) refreshHud()
    }

    /**
     * Keeps the portraits a frame shows: a frame counts only when the fighters read before and
     * after it are the same.
     */
    suspend fun takeFaces(spec: DetectSpec) {
        val portraits = portraitSpec(game.roster) ?: return
        val faces = faces ?: return
        val keeper = faceKeeper ?: return
        val before = GameActivityTakeFacesBefore(this, spec)() ?: return
        val picture = Picture(retroView.videoWidth, retroView.videoHeight, retroView.grabFrame())
        val after = GameActivityTakeFacesAfter(this, spec)() ?: return
        for (side in 0..1) {
            if (!portraits.showing(picture, side)) continue
            val id = runCatching { detect(spec, before, side).active }.getOrNull() ?: continue
            if (runCatching { detect(spec, after, side).active }.getOrNull() != id) continue
            if (!faces.knows(id) || !keeper.wants(id)) continue
            keeper.seen(id, portraits.crop(picture, side))?.let {
                faces.save(id, it, portraits.w, portraits.h)
                hud.invalidate()
            }
        }
    }
}

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

// Netplay
private const val CHAT_KEEP = 100
private const val REJOIN_TRIES = 5
private const val REJOIN_MS = 2_000L
private const val COIN_BIT = 2
private const val START_BIT = 3
/** A voice level above this counts as talking. */
private const val SPEAKING_LEVEL = 0.05
