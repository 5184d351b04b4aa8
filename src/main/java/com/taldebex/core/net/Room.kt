package com.taldebex.core.net

import com.taldebex.core.online.OnlineRoom
import com.taldebex.core.online.OnlineRooms
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * A netplay room on a [Transport]. The owner hosts it: it listens, answers each [Hello] with a
 * [Welcome], seats players and queues watchers, and keeps one reliable [Line] to every member. The
 * players send each other their inputs as [InputPacket]s over datagrams ([Lockstep]); the owner
 * relays every seat's inputs to the watchers as [RelayedInputs]. Everything the room hears goes to
 * the [RoomListener] given to [start].
 *
 * Frames on the wire count from the seating's start frame; the listener gets the core's frames.
 */
class Room private constructor(
    private val transport: Transport,
    val name: String,
    val set: String,
    title: String,
    val rom: Long,
    val bios: Long,
    maxPlayers: Int,
    private val minRevision: Int,
    private val maxRevision: Int,
    private val emulatorBuild: String,
    private val deviceId: String,
) {
    /** The game's title; a joiner learns it from the owner's [Welcome]. */
    @Volatile var title: String = title
        private set

    /** Seats in the game; a joiner learns it from the owner's [Welcome]. */
    @Volatile var maxPlayers: Int = maxPlayers
        private set

    /** The online room this room runs under, or null on a LAN. */
    @Volatile var internet: OnlineRoom? = null

    /** The owner's start state: the state every peer starts from. Set before [start]. */
    @Volatile var startState: ByteArray? = null

    @Volatile var isOwner: Boolean = false
        private set

    /** This phone's seat, or -1 while watching. */
    @Volatile var localPlayer: Int = -1
        private set

    val watching: Boolean get() = localPlayer < 0

    /** Whether any other member has paused. */
    val partnerPaused: Boolean get() = synchronized(lock) { pausedBy.any { it != myId } }

    /** The room key (LAN) or code (online). */
    @Volatile var key: String = ""
        private set

    /** The last round trip to the owner, or the slowest member's for the owner; null until measured. */
    @Volatile var pingMs: Int? = null
        private set

    /** The owner's voice rules; setting them (owner only) sends them to everyone. */
    var voiceRules: VoiceRules = VoiceRules()
        set(value) {
            field = value
            if (isOwner) toAll(Msg.VOICE to encode(value))
        }

    private val lock = Any()
    // One seating at a time, so that every member hears them in the same order.
    private val seatLock = Any()
    private val datagrams: Datagrams = transport.datagrams()
    private var server: Listener? = null
    private var beacons: BeaconSender? = null
    @Volatile private var listener: RoomListener? = null
    @Volatile private var closed = false

    private var session = 0
    private var epoch = 0
    private var myId = 0
    /** The owner's member id; it changes when the room is handed over. */
    var ownerId = 0
        private set
    private var nextLine = 0
    // When this phone took the room over; members still away ten seconds later are gone.
    private var handedAt = 0L
    private var roster: List<Member> = emptyList()
    private val pausedBy = HashSet<Int>()

    // The owner's side: a line to every member, by id.
    private val peers = LinkedHashMap<Int, Peer>()
    // A member's side: the line to the owner, and a seating waiting for its state.
    @Volatile private var owner: Line? = null
    private var pending: Seating? = null

    // Inputs: frames on the wire are counted from [base], the core's frame at the seating.
    @Volatile private var lockstep: Lockstep? = null
    @Volatile private var base = 0
    private val timeSync = TimeSync()
    private val tuner = DelayTuner()
    private val theirAdvantage = IntArray(MAX_IDS)
    private val theirDelay = IntArray(MAX_IDS) { 1 }
    private var advantage = 0
    // Checksums of the state at the last few sum frames (wire frames), and the last frame found out of step.
    private val sums = LinkedHashMap<Int, Long>()
    private var desyncAt = 0

    // The owner's record of every seat's inputs, by core frame, for the watchers.
    private val history = Array(4) { HashMap<Int, Int>() }
    private var complete = 0

    private class Peer(val line: Line, @Volatile var member: Member) {
        // The next core frame this watcher needs.
        @Volatile var next = Int.MAX_VALUE
        @Volatile var pingMs: Int? = null
    }

    /** The others in the room. The owner lists itself without a host: a member fills in where it reaches the owner. */
    val members: List<Member> get() = synchronized(lock) {
        roster.filter { it.id != myId }.map { if (it.id == ownerId && it.host.isEmpty()) it.copy(host = owner?.link?.remoteHost.orEmpty()) else it }
    }

    /** This phone in the room (its seat, its place in the watchers' line), or null before the roster comes. */
    val me: Member? get() = synchronized(lock) { roster.firstOrNull { it.id == myId } }

    /** Hands the room its listener and starts it: the owner seats everyone, a member starts hearing the owner. */
    fun start(listener: RoomListener) {
        this.listener = listener
        if (isOwner) {
            reseat(startState)
        } else {
            owner?.let { line -> thread("room-owner") { hear(line, null) } }
        }
        thread("room-ping") { keepAlive() }
    }

    /**
     * Once a frame: samples [input] (the local pad) for every frame up to [emulated] + delay, gives
     * the sampled masks to the listener's onRemote as this seat's, and sends them to the partners.
     * Returns how many frames to wait so that the others catch up, 0 for none.
     */
    fun sampleUpTo(emulated: Int, input: () -> Int): Int {
        val ls = lockstep ?: return 0
        if (!ls.playing) return 0
        takeSum(emulated)
        val (start, masks) = ls.sampleUpTo(emulated - base, input)
        if (masks.isNotEmpty()) {
            listener?.onRemote(localPlayer, base + start, masks)
            if (isOwner) record(localPlayer, base + start, masks)
        }
        advantage = (emulated - base) - ls.remoteKnown.coerceAtMost(emulated - base)
        sendInputs(ls)
        if (ls.partners.isEmpty()) return 0
        ls.delay = tuner.update(ls.delay, ls.partners.maxOf { theirAdvantage[it] })
        return timeSync.update(ls.partners) { p -> frameLead(advantage, ls.delay, theirAdvantage[p], theirDelay[p]) }
    }

    /** Asks the owner for a fresh state: a watcher gets a snapshot, a player a new seating. */
    fun requestResync() {
        if (isOwner) reseat() else owner?.send(Msg.RESYNC)
    }

    /** A watcher asks for a free seat; the owner seats it, or answers that the seat is taken. */
    fun sit() {
        if (isOwner) return
        owner?.send(Msg.SIT)
    }

    /** Tells the others that this player paused or resumed. */
    fun sendPause(paused: Boolean) {
        val type = if (paused) Msg.PAUSE else Msg.RESUME
        synchronized(lock) { if (paused) pausedBy.add(myId) else pausedBy.remove(myId) }
        val payload = byteArrayOf(myId.toByte())
        if (isOwner) toAll(type to payload) else owner?.send(type, payload)
    }

    /** The owner loads [state] for every player; false when this phone isn't the owner or can't load it. */
    fun loadForEveryone(state: ByteArray): Boolean {
        if (!isOwner || listener?.canLoad(state) != true) return false
        reseat(state, Msg.LOAD)
        return true
    }

    /** Sends a chat line to the room; false when there is nothing to send. */
    fun say(text: String, quick: Boolean = false): Boolean {
        val clean = cleanChat(text) ?: return false
        val line = ChatLine(clean, quick, myId, name, deviceId, System.currentTimeMillis())
        if (isOwner) deliver(line) else owner?.send(Msg.CHAT, encode(line))
        return true
    }

    /**
     * Sends the chat line [text] to [member]: counted in [count] when sent, the failure kept in
     * [result] when not. [quick] marks a quick line.
     */
    fun sendChat(member: Member, text: String, count: Ref.IntRef, result: Ref.ObjectRef<*>, quick: Boolean): Any? {
        val peer = synchronized(lock) { peers[member.id] } ?: return null
        return try {
            peer.line.send(Msg.CHAT, text.toByteArray())
            count.element++
        } catch (e: IOException) {
            @Suppress("UNCHECKED_CAST")
            (result as Ref.ObjectRef<Any?>).element = e
        }
    }

    /** Leaves the room. The owner hands it to the first player in line, or closes it when nobody is left. */
    fun close() {
        if (closed) return
        closed = true
        beacons?.close()
        server?.close()
        if (isOwner) {
            val heir = members.sortedWith(compareBy<Member> { it.seat < 0 }.then(InLineComparator())).firstOrNull()
            if (heir != null) toAll(Msg.TAKEOVER to encode(Takeover(session, heir.id)))
            toAll(Msg.BYE to "The host closed the room".toByteArray())
            synchronized(lock) { peers.values.toList() }.forEach { it.line.close() }
        } else {
            owner?.let { runCatching { it.send(Msg.BYE) }; it.close() }
        }
        datagrams.close()
    }

    // ---- the owner ----

    private fun hostOn(port: Int) {
        isOwner = true
        session = Random.nextInt(1, Int.MAX_VALUE)
        myId = 0
        ownerId = 0
        localPlayer = 0
        val listening = transport.listen(port)
        server = listening
        key = transport.key("", listening.port)
        roster = listOf(Member(0, name, "", datagrams.port, listening.port, 0, deviceId))
        thread("room-accept") { accept(listening) }
        thread("room-inputs") { receiveInputs() }
        advertise()
    }

    // Only a LAN room advertises itself.
    private fun advertise() {
        if (transport === LanTransport) beacons = BeaconSender(BEACON_PORT) { beacon() }
    }

    // The owner left and handed the room over: the heir owns it now, the others come back to it.
    private fun takeOver(t: Takeover) {
        if (t.session != session) return
        val old = owner
        if (t.owner == myId) {
            synchronized(lock) {
                val left = ownerId
                isOwner = true
                owner = null
                ownerId = myId
                key = transport.key("", server?.port ?: 0)
                // The others are away until they reach us again.
                roster = roster.mapNotNull { m ->
                    when (m.id) {
                        myId -> m.copy(host = "")
                        left -> null
                        else -> m.copy(away = true)
                    }
                }
                nextLine = roster.maxOf { it.line }
                handedAt = System.nanoTime()
            }
            old?.close()
            advertise()
            news("$name is the host now")
            reseat()
            return
        }
        val heir = synchronized(lock) { roster.firstOrNull { it.id == t.owner } } ?: return
        val host = heir.host.ifEmpty { old?.link?.remoteHost ?: return }
        var tries = 0
        var link: Link
        var w: Welcome?
        while (true) {
            link = transport.connect(Address(host, heir.tcpPort), 5_000)
            link.timeoutMs = 5_000
            link.send(Msg.HELLO, encode(Hello(PROTOCOL, name, set, rom, bios, datagrams.port, server?.port ?: 0, emulatorBuild, deviceId, session)))
            val (type, payload) = link.receive()
            w = if (type == Msg.WELCOME) decode<Welcome>(payload) else null
            if (w?.accepted == true) break
            link.close()
            // The heir may not have heard the takeover yet and still names the old owner.
            if (w == null || w.ownerHost.isEmpty() || ++tries == 50) throw Refused(w?.reason ?: "The new host didn't answer")
            Thread.sleep(100)
        }
        link.timeoutMs = 0
        val line = Line(link, w.id, name)
        synchronized(lock) {
            ownerId = w.owner
            owner = line
        }
        old?.close()
        thread("room-owner") { hear(line, null) }
    }

    private fun beacon(): Beacon = synchronized(lock) {
        Beacon(
            PROTOCOL, name, set, title, rom, server?.port ?: 0, roster.count { it.seat >= 0 }, maxPlayers,
            key, roster.count { it.seat < 0 }, session, ownerId, if (listener != null) 1 else 0,
        )
    }

    private fun accept(listening: Listener) {
        while (!closed) {
            val link = try { listening.accept() } catch (e: IOException) { break }
            thread("room-hello") { greet(link) }
        }
    }

    // Answers one Hello: a probe gets the room's facts, a wrong set or ROM is refused, a member that
    // isn't the owner sends the joiner on to the owner.
    private fun greet(link: Link) {
        try {
            link.timeoutMs = 5_000
            val (type, payload) = link.receive()
            if (type != Msg.HELLO) return link.close()
            val hello = decode<Hello>(payload)
            val answer: Welcome
            var peer: Peer? = null
            synchronized(lock) {
                val players = roster.count { it.seat >= 0 }
                val info = Welcome(
                    false, PROBE, name, lockstep?.delay ?: 1, datagrams.port, session, set, title, rom, 0,
                    maxPlayers, ownerId, key, players, roster.size - players, if (listener != null) 1 else 0,
                )
                answer = when {
                    hello.set == PROBE -> info
                    !isOwner -> info.copy(
                        reason = "Ask the host",
                        ownerHost = owner?.link?.remoteHost.orEmpty(),
                        ownerPort = roster.firstOrNull { it.id == ownerId }?.tcpPort ?: 0,
                    )
                    hello.protocol < minRevision || (maxRevision >= 0 && hello.protocol > maxRevision) ->
                        info.copy(reason = "This room runs another version of the app")
                    hello.set != set -> info.copy(reason = "This room plays $title")
                    hello.rom != rom || hello.bios != bios ->
                        info.copy(reason = "Your ROM of $set isn't the same as the host's")
                    roster.size >= MAX_MEMBERS -> info.copy(reason = "The room is full")
                    else -> {
                        // A phone coming back keeps its id and seat; anyone else gets the lowest free id.
                        val back = roster.firstOrNull { it.id != myId && hello.device.isNotEmpty() && it.device == hello.device }
                        val id = back?.id ?: (1 until MAX_IDS).first { i -> roster.none { it.id == i } }
                        val seat = back?.seat ?: (0 until maxPlayers).firstOrNull { s ->
                            roster.none { it.seat == s } && listener?.seatFree(s) != false
                        } ?: -1
                        val member = Member(
                            id, hello.name, link.remoteHost, hello.udpPort, hello.tcpPort, seat, hello.device,
                            line = back?.line ?: ++nextLine,
                        )
                        peers.remove(id)?.line?.close()
                        peer = Peer(Line(link, id, hello.name), member).also { peers[id] = it }
                        roster = roster.filter { it.id != id } + member
                        info.copy(accepted = true, reason = "", id = id, players = roster.count { it.seat >= 0 })
                    }
                }
            }
            link.send(Msg.WELCOME, encode(answer))
            val joined = peer ?: return link.close()
            link.timeoutMs = 0
            NetLog.add("room: ${hello.name} joined as ${joined.member.id}")
            news("${hello.name} joined")
            if (listener == null) sendRoster() else if (joined.member.seat >= 0) reseat() else {
                sendRoster()
                watchFrom(joined)
            }
            hear(joined.line, joined)
        } catch (e: Exception) {
            NetLog.add("room: hello failed: ${e.message}")
            link.close()
        }
    }

    // A new seating: everyone loads one state and starts over from one frame.
    private fun reseat(state: ByteArray? = null, type: Byte = Msg.START_STATE): Unit = synchronized(seatLock) {
        val l = listener ?: return
        val captured = state ?: l.captureState()
        val frame = l.snapshot()?.first ?: 0
        val seating: Seating
        val peersNow: List<Peer>
        synchronized(lock) {
            epoch++
            seating = Seating(epoch, ownerId, roster)
            peersNow = peers.values.toList()
            arm(seating, frame)
            peersNow.forEach { it.next = if (it.member.seat < 0) frame else Int.MAX_VALUE }
        }
        val packed = ByteBuffer.allocate(4).putInt(frame).array() + pack(captured)
        for (p in peersNow) runCatching { p.line.send(Msg.SEATING to encode(seating), type to packed) }
        l.onSeating(seating.epoch, activeMask(seating.members), state, frame)
        l.onRoster()
    }

    // A watcher that arrives or asks again gets the game as it is now, then the inputs from that frame.
    private fun watchFrom(peer: Peer) {
        val (frame, state) = listener?.snapshot() ?: return reseat()
        val watch = synchronized(lock) {
            peer.next = frame
            Watch(epoch, ownerId, roster, frame)
        }
        runCatching { peer.line.send(Msg.WATCH to encode(watch), Msg.STATE to pack(state)) }
        relay()
    }

    private fun sendRoster() {
        val seating = synchronized(lock) { Seating(epoch, ownerId, roster) }
        toAll(Msg.ROSTER to encode(seating))
        listener?.onRoster()
    }

    private fun news(message: String) {
        toAll(Msg.NEWS to message.toByteArray())
        listener?.onNews(message)
    }

    private fun toAll(vararg messages: Pair<Byte, ByteArray>, except: Int = -1) {
        val now = synchronized(lock) { peers.values.filter { it.member.id != except } }
        for (p in now) runCatching { p.line.send(*messages) }
    }

    // The owner stamps a chat line with who said it and passes it to everyone else.
    private fun deliver(line: ChatLine) {
        val text = String(encode(line))
        val count = Ref.IntRef()
        val result = Ref.ObjectRef<Exception?>()
        for (m in members) if (m.id != line.from) ChatDelivery(this, m, text, count, result, line.quick)()
        result.element?.let { NetLog.add("room: chat not delivered to all: ${it.message}") }
        if (line.from != myId) listener?.onChat(line)
    }

    // A member left or was lost: its seat frees up and the players reseat.
    private fun drop(peer: Peer, reason: String) {
        val gone = synchronized(lock) {
            if (peers[peer.member.id] !== peer) return
            peers.remove(peer.member.id)
            roster = roster.filter { it.id != peer.member.id }
            pausedBy.remove(peer.member.id)
            peer.member
        }
        peer.line.close()
        NetLog.add("room: ${gone.name} left: $reason")
        news("${gone.name} left")
        if (gone.seat >= 0) reseat() else sendRoster()
    }

    private fun record(seat: Int, start: Int, masks: IntArray) {
        synchronized(lock) {
            for ((i, m) in masks.withIndex()) history[seat][start + i] = m
        }
        relay()
    }

    // Sends each watcher the frames every seat has played, from where it stands.
    private fun relay() {
        val out = ArrayList<Pair<Peer, RelayedInputs>>()
        synchronized(lock) {
            val seats = roster.filter { it.seat >= 0 }.map { it.seat }.sorted()
            if (seats.isEmpty()) return
            complete = maxOf(complete, base)
            while (seats.all { history[it].containsKey(complete) }) complete++
            for (p in peers.values) {
                if (p.member.seat >= 0 || p.next >= complete) continue
                val start = p.next
                val end = minOf(complete, start + InputPacket.MAX_MASKS)
                val masks = Array(seats.size) { slot -> IntArray(end - start) { history[seats[slot]][start + it] ?: 0 } }
                out += p to RelayedInputs(epoch, start, activeMask(roster), masks)
                p.next = end
            }
            // Frames every watcher has are dropped, but a late watcher's snapshot may need the last few seconds.
            val keep = minOf(peers.values.filter { it.member.seat < 0 }.minOfOrNull { it.next } ?: complete, complete - 600)
            for (h in history) h.keys.removeAll { it < keep }
        }
        for ((p, r) in out) runCatching { p.line.send(Msg.INPUTS, r.encode()) }
    }

    // ---- everyone ----

    // Reads one line: the owner hears a member ([peer]), a member hears the owner.
    private fun hear(line: Line, peer: Peer?) {
        try {
            while (!closed && (peer != null || line === owner)) {
                val (type, payload) = line.receive()
                line.lastHeard = System.nanoTime()
                if (peer != null) fromMember(peer, type, payload) else fromOwner(type, payload)
            }
        } catch (e: Exception) {
            // A line to an owner that handed the room over ends quietly.
            if (closed || (peer == null && line !== owner)) return
            if (peer != null) {
                drop(peer, e.message ?: "lost")
            } else {
                NetLog.add("room: lost the host: $e")
                listener?.onLost("Lost the connection to the host")
            }
        }
    }

    private fun fromMember(peer: Peer, type: Byte, payload: ByteArray) {
        val id = peer.member.id
        when (type) {
            Msg.BYE -> drop(peer, "left")
            Msg.PING -> ping(peer.line, payload)?.let { ms ->
                peer.pingMs = ms
                pingMs = synchronized(lock) { peers.values.mapNotNull { it.pingMs }.maxOrNull() }
            }
            Msg.PAUSE, Msg.RESUME -> {
                paused(id, type == Msg.PAUSE)
                toAll(type to payload, except = id)
            }
            Msg.CHAT -> {
                val said = decode<ChatLine>(payload)
                val text = cleanChat(said.text) ?: return
                val m = peer.member
                deliver(said.copy(text = text, from = id, name = m.name, device = m.device, at = System.currentTimeMillis()))
            }
            Msg.RESYNC -> if (peer.member.seat < 0) watchFrom(peer) else reseat()
            Msg.SIT -> {
                val seat = synchronized(lock) {
                    (0 until maxPlayers).firstOrNull { s -> roster.none { it.seat == s } }
                }?.takeIf { peer.member.seat < 0 && listener?.seatFree(it) != false }
                if (seat == null) {
                    peer.line.send(Msg.TAKEN)
                } else {
                    synchronized(lock) {
                        peer.member = peer.member.copy(seat = seat)
                        roster = roster.map { if (it.id == id) peer.member else it }
                    }
                    news("${peer.member.name} is player ${seat + 1}")
                    reseat()
                }
            }
        }
    }

    private fun fromOwner(type: Byte, payload: ByteArray) {
        val l = listener ?: return
        when (type) {
            Msg.ROSTER -> {
                val s = decode<Seating>(payload)
                synchronized(lock) { roster = s.members; ownerId = s.owner }
                l.onRoster()
            }
            Msg.SEATING -> synchronized(lock) { pending = decode<Seating>(payload) }
            Msg.START_STATE, Msg.LOAD -> {
                val seating = synchronized(lock) { pending.also { pending = null } } ?: return
                val frame = ByteBuffer.wrap(payload, 0, 4).int
                val state = unpack(payload.copyOfRange(4, payload.size))
                if (type == Msg.LOAD && !l.canLoad(state)) return requestResync()
                synchronized(lock) {
                    roster = seating.members
                    epoch = seating.epoch
                    ownerId = seating.owner
                    arm(seating, frame)
                }
                l.onSeating(seating.epoch, activeMask(seating.members), state, frame)
                l.onRoster()
            }
            Msg.WATCH -> {
                val w = decode<Watch>(payload)
                synchronized(lock) {
                    roster = w.members
                    epoch = w.epoch
                    ownerId = w.owner
                    pending = Seating(w.epoch, w.owner, w.members)
                    base = w.frame
                }
            }
            Msg.STATE -> {
                val seating = synchronized(lock) { pending.also { pending = null } } ?: return
                synchronized(lock) { arm(seating, base) }
                l.onSeating(seating.epoch, activeMask(seating.members), unpack(payload), base)
                l.onRoster()
            }
            Msg.INPUTS -> {
                val r = RelayedInputs.decode(payload)
                if (r.epoch != epoch) return
                val seats = (0..3).filter { (r.seats and (1 shl it)) != 0 }
                for ((slot, seat) in seats.withIndex()) l.onRemote(seat, r.start, r.masks[slot])
            }
            Msg.CHAT -> l.onChat(decode<ChatLine>(payload))
            Msg.PAUSE, Msg.RESUME -> paused(payload[0].toInt(), type == Msg.PAUSE)
            Msg.VOICE -> decode<VoiceRules>(payload).let { voiceRules = it; l.onVoiceRules(it) }
            Msg.NEWS -> l.onNews(String(payload))
            Msg.TAKEN -> l.onNews("That seat is taken")
            Msg.PING -> ping(owner ?: return, payload)?.let { pingMs = it }
            Msg.TAKEOVER -> takeOver(decode<Takeover>(payload))
            Msg.BYE -> {
                closed = true
                owner?.close()
                datagrams.close()
                server?.close()
                l.onClosed(String(payload).ifEmpty { "The host closed the room" })
            }
        }
    }

    private fun paused(id: Int, paused: Boolean) {
        val seat = synchronized(lock) {
            if (paused) pausedBy.add(id) else pausedBy.remove(id)
            roster.firstOrNull { it.id == id }?.seat ?: -1
        }
        listener?.onPartnerPaused(seat, paused)
    }

    // A ping is [0, time] and its answer [1, time]; returns the round trip when this was an answer.
    private fun ping(line: Line, payload: ByteArray): Int? {
        if (payload.size != 9) return null
        if (payload[0].toInt() == 0) {
            payload[0] = 1
            runCatching { line.send(Msg.PING, payload) }
            return null
        }
        return ((System.nanoTime() - ByteBuffer.wrap(payload, 1, 8).long) / 1_000_000).toInt()
    }

    // Pings every two seconds; a line silent for ten is lost.
    private fun keepAlive() {
        while (!closed) {
            try { Thread.sleep(2_000) } catch (e: InterruptedException) { return }
            val gone = synchronized(lock) {
                if (!isOwner || handedAt == 0L || System.nanoTime() - handedAt < 10_000_000_000L) return@synchronized emptyList()
                roster.filter { it.away && it.id !in peers }.also { g -> roster = roster - g.toSet() }
            }
            if (gone.isNotEmpty()) {
                gone.forEach { NetLog.add("room: ${it.name} didn't come back") }
                if (gone.any { it.seat >= 0 }) reseat() else sendRoster()
            }
            val stamp = ByteBuffer.allocate(9).put(0).putLong(System.nanoTime()).array()
            val lines = synchronized(lock) { peers.values.toList() }.map { it.line to it } + listOfNotNull(owner?.let { it to null })
            for ((line, peer) in lines) {
                if (System.nanoTime() - line.lastHeard > 10_000_000_000L) {
                    if (peer != null) drop(peer, "stopped answering") else line.close()
                } else {
                    runCatching { line.send(Msg.PING, stamp.copyOf()) }
                }
            }
        }
    }

    // Starts the inputs of a seating: the players' lockstep from [frame] on.
    private fun arm(seating: Seating, frame: Int) {
        val mine = seating.members.firstOrNull { it.id == myId }
        localPlayer = mine?.seat ?: -1
        base = frame
        complete = frame
        history.forEach { it.clear() }
        sums.clear()
        desyncAt = 0
        val seats = seating.members.filter { it.seat >= 0 }.map { it.seat }
        lockstep = if (localPlayer >= 0) {
            Lockstep(lockstep?.delay ?: 1, localPlayer, maxPlayers, seats.filter { it != localPlayer })
        } else null
        timeSync.reset()
    }

    // Every SUM_EVERY frames, a checksum of the state at that frame, sent for the partners to compare with theirs.
    private fun takeSum(emulated: Int) {
        val at = emulated - base
        if (at <= 0 || at % SUM_EVERY != 0 || synchronized(lock) { at in sums }) return
        val (frame, state) = listener?.snapshot() ?: return
        // The core may have run on since: only a state of this very frame is kept.
        if (frame != emulated) return
        val sum = CRC32().apply { update(state) }.value
        synchronized(lock) {
            sums[at] = sum
            if (sums.size > 4) sums.remove(sums.keys.first())
        }
    }

    private fun sendInputs(ls: Lockstep) {
        val (sumFrame, sum) = synchronized(lock) { sums.entries.lastOrNull()?.toPair() } ?: (-1 to 0L)
        for (p in ls.partners) {
            val to = synchronized(lock) { roster.firstOrNull { it.seat == p } } ?: continue
            val host = to.host.ifEmpty { owner?.link?.remoteHost ?: continue }
            val (start, masks) = ls.outgoing(p, InputPacket.MAX_MASKS)
            val packet = InputPacket(session, ls.known(p), start, masks, sumFrame, sum, advantage, epoch, ls.delay, localPlayer)
            runCatching { datagrams.send(packet.encode(), Address(host, to.udpPort)) }
        }
    }

    private fun receiveInputs() {
        val buf = ByteArray(2048)
        while (!closed) {
            val n = try { datagrams.receive(buf, 50) } catch (e: Exception) { break }
            val ls = lockstep ?: continue
            // Nothing heard for a while: send again what the partners haven't acked.
            if (n < 0) { if (ls.playing) sendInputs(ls); continue }
            val p = InputPacket.decode(buf, n) ?: continue
            if (p.session != session || p.epoch != (epoch and 0xFF) || p.from !in ls.partners) continue
            // The partner's state at a frame we took a sum of differs from ours: once per frame.
            val desync = synchronized(lock) {
                val mine = sums[p.sumFrame]
                (mine != null && mine != p.sum && p.sumFrame > desyncAt).also { if (it) desyncAt = p.sumFrame }
            }
            if (desync) listener?.onDesync(base + p.sumFrame)
            ls.receive(p.from, p.start, p.masks, p.ack)
            theirAdvantage[p.from] = p.advantage
            theirDelay[p.from] = p.delay
            val (start, masks) = ls.takeRemote(p.from)
            if (masks.isEmpty()) continue
            listener?.onRemote(p.from, base + start, masks)
            if (isOwner) record(p.from, base + start, masks)
        }
    }

    private fun joinAt(at: Address, name: String, connectMs: Int, port: Int) {
        val listening = runCatching { transport.listen(port) }.getOrNull()
        server = listening
        val link = transport.connect(at, connectMs)
        try {
            link.timeoutMs = connectMs
            link.send(Msg.HELLO, encode(Hello(PROTOCOL, name, set, rom, bios, datagrams.port, listening?.port ?: 0, emulatorBuild, deviceId)))
            val (type, payload) = link.receive()
            if (type != Msg.WELCOME) throw IOException("Unexpected answer from the host")
            val w = decode<Welcome>(payload)
            if (!w.accepted) {
                if (w.ownerHost.isNotEmpty() && w.ownerPort > 0) throw Redirected(w.reason, Address(w.ownerHost, w.ownerPort))
                throw Refused(w.reason)
            }
            link.timeoutMs = 0
            myId = w.id
            ownerId = w.owner
            title = w.title
            maxPlayers = w.maxPlayers
            session = w.session
            key = w.key
            owner = Line(link, w.id, name)
        } catch (e: Exception) {
            link.close()
            listening?.close()
            throw e
        }
        if (listening != null) thread("room-accept") { accept(listening) }
        thread("room-inputs") { receiveInputs() }
    }

    companion object {
        /** Longest chat line, in characters. */
        const val MAX_CHAT = 200

        /** Frames between two checksums of the state that the players compare. */
        const val SUM_EVERY = 60

        /** Hosts a room on [transport]; a LAN room also advertises itself with beacons. */
        fun host(
            name: String,
            set: String,
            title: String,
            rom: Long,
            bios: Long,
            maxPlayers: Int,
            minRevision: Int = PROTOCOL,
            maxRevision: Int = PROTOCOL,
            emulatorBuild: String = "",
            deviceId: String = "",
            transport: Transport = LanTransport,
        ): Room = Room(transport, name, set, title, rom, bios, maxPlayers, minRevision, maxRevision, emulatorBuild, deviceId)
            .apply { hostOn(if (transport is WebRtcTransport) OnlineRooms.PORT else TCP_PORT) }

        /** Joins the LAN room at [address]:[port]. Throws [Redirected] or [Refused]. */
        fun join(
            address: InetAddress,
            port: Int,
            name: String,
            set: String,
            rom: Long,
            bios: Long,
            minRevision: Int = PROTOCOL,
            maxRevision: Int = PROTOCOL,
            emulatorBuild: String = "",
            deviceId: String = "",
            connectMs: Int = 5_000,
        ): Room = join(
            LanTransport, Address(address.hostAddress, port), name, set, rom, bios,
            minRevision, maxRevision, emulatorBuild, deviceId, connectMs,
        )

        /** Joins the room whose owner or member is at [at]. Throws [Redirected] or [Refused]. */
        fun join(
            transport: Transport,
            at: Address,
            name: String,
            set: String,
            rom: Long,
            bios: Long,
            minRevision: Int = PROTOCOL,
            maxRevision: Int = PROTOCOL,
            emulatorBuild: String = "",
            deviceId: String = "",
            connectMs: Int = 5_000,
        ): Room {
            val room = Room(transport, name, set, "", rom, bios, 0, minRevision, maxRevision, emulatorBuild, deviceId)
            try {
                room.joinAt(at, name, connectMs, at.port)
            } catch (e: Exception) {
                room.closed = true
                room.datagrams.close()
                throw e
            }
            return room
        }

        /** The chat line to send for [text]: trimmed, one space between words, cut to [MAX_CHAT]; null when empty. */
        fun cleanChat(text: String): String? =
            text.filter { !it.isISOControl() || it == '\n' }.trim().replace(Regex("\\s+"), " ").take(MAX_CHAT)
                .ifEmpty { null }

        private fun activeMask(members: List<Member>): Int = members.filter { it.seat >= 0 }.fold(0) { m, it -> m or (1 shl it.seat) }

        private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }
    }
}
