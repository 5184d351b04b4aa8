package com.taldebex.core.net

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * A [Transport] over WebRTC: one peer connection per remote device, found and set up through
 * [Signaling], with every stream multiplexed over it.
 *
 * Channel 0 is reliable and ordered and carries the links, split into pieces and put back
 * together on the far side. Channel 1 is the quick one: datagrams may be lost, repeated or
 * reordered, and each is handed to whoever listens on its port. Voice, when on, is negotiated
 * on the same connection.
 *
 * When the network changes, ICE is restarted rather than the connection replaced, so links
 * carry on across it.
 *
 * [hideAddresses] keeps this device's local candidates back from everything sent through
 * signaling, so only the ways found through STUN and TURN are offered.
 */
class WebRtcTransport(
    private val signaling: Signaling,
    private val rtc: RtcFactory,
    private val iceServers: () -> List<IceServer>,
    private val code: String = "",
    val hideAddresses: Boolean = false,
) : Transport {

    val self: String get() = signaling.self

    /** A description about to be sent, with local addresses removed when hiding them. */
    private fun outgoing(sdp: String): String = if (hideAddresses) PrivateCandidates.sdp(sdp) else sdp

    private val instance = UUID.randomUUID().toString().take(8)
    @Volatile private var closed = false

    private val listeners = ConcurrentHashMap<Int, RtcListener>()
    private val endpoints = ConcurrentHashMap<Int, RtcDatagrams>()

    private val peers = ConcurrentHashMap<String, Peer>()
    private var nextPort = 100

    private fun freePort(): Int {
        synchronized(this) {
            while (listeners.containsKey(nextPort) || endpoints.containsKey(nextPort)) {
                nextPort++
            }
            return nextPort++
        }
    }

    override fun listen(port: Int): Listener {
        synchronized(this) {
            val p = if (port == 0 || listeners.containsKey(port) || endpoints.containsKey(port)) {
                freePort()
            } else {
                port
            }
            return RtcListener(p).also { listeners[p] = it }
        }
    }

    override fun datagrams(): Datagrams {
        val d = RtcDatagrams(freePort())
        endpoints[d.port] = d
        return d
    }

    @Throws(InterruptedException::class, SocketException::class, SocketTimeoutException::class)
    override fun connect(to: Address, timeoutMs: Int): Link {
        if (to.host == self) throw ConnectException("That's this phone")
        val until = System.nanoTime() + timeoutMs.coerceAtLeast(1) * 1_000_000L
        val peer = peer(to.host)
        peer.connect()
        peer.awaitOpen(until)
        val link = peer.newLink()
        if (!peer.sendFrame(open(link.id, to.port))) {
            peer.drop(link.id)
            throw ConnectException("Connection lost")
        }
        return link.awaitAccepted(until)
    }

    override fun key(host: String, port: Int): String = code

    private val rtts = ConcurrentHashMap<String, Int>()

    /** The last measured round trip to a peer, null until one has been measured. */
    fun rttMs(host: String): Int? = rtts[host]

    /** How each connected peer is actually talking, direct, or through a relay, and the rtt. */
    fun paths(): Map<String, PathInfo> = peers.values.mapNotNull { p ->
        runCatching { p.pc?.path()?.get(500, TimeUnit.MILLISECONDS) }.getOrNull()?.let { p.id to it }
    }.toMap()

    @Volatile private var voiceOn = false

    val voice: Boolean get() = voiceOn

    private val voiceVolumes = ConcurrentHashMap<String, Double>()

    fun voice(on: Boolean) {
        if (voiceOn == on) return
        voiceOn = on
        // Renegotiation, but not an ICE restart: the path is fine, a section is being added.
        peers.values.forEach { it.voiceChanged() }
    }

    /** Hear one peer louder or quieter, without touching anyone else. */
    fun voiceVolume(host: String, volume: Double) {
        voiceVolumes[host] = volume
        peers[host]?.pc?.setVoiceVolume(volume)
    }

    /** The current voice level of each peer that reports one in time. */
    fun voiceLevels(): Map<String, Double> =
        peers.values.mapNotNull { p -> runCatching { p.pc?.voiceLevel()?.get(300, TimeUnit.MILLISECONDS) }.getOrNull()?.let { p.id to it } }.toMap()

    /** Wi-Fi handed over or a cable moved, so the paths to everyone we were talking to changed. */
    fun networkChanged() {
        peers.values.forEach { it.restartIce() }
    }

    // Every peer's state is touched only on the actor thread; timers only schedule work onto it.
    private val actor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "webrtc").apply { isDaemon = true } }
    private val timers = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "webrtc-timers").apply { isDaemon = true } }

    init {
        signaling.listen(::onSignal)
    }

    /** Restarts ICE to one peer only, without touching the others. */
    fun reconnect(host: String) {
        peers[host]?.restartIce()
    }

    fun close() {
        if (closed) return
        // Let data already handed over drain before the channels close, for up to DRAIN_NS.
        val drainBy = System.nanoTime() + DRAIN_NS
        while (System.nanoTime() < drainBy && peers.values.any { (it.pc?.buffered(RtcPeer.RELIABLE) ?: 0L) > 0 }) {
            Thread.sleep(10)
        }
        // A short pause so the last frames leave before the connections close.
        Thread.sleep(GOODBYE_MS)
        closed = true
        actor.shutdown()
        runCatching { actor.awaitTermination(2, TimeUnit.SECONDS) }
        peers.values.forEach { peer ->
            // The other side is told we are leaving, so it does not take this for a network drop.
            runCatching { signaling.send(Signal(Signal.BYE, self, peer.id)) }
            peer.endAtOnce("Left")
        }
        listeners.values.toList().forEach { it.close() }
        endpoints.values.toList().forEach { it.close() }
        timers.shutdownNow()
        signaling.close()
    }

    private fun peer(id: String): Peer = peers.computeIfAbsent(id) { Peer(it) }

    internal fun onSignal(s: Signal) {
        if (closed || s.to != self || s.from == self) return
        val p = peer(s.from)
        when (s.kind) {
            Signal.HELLO -> p.onHello(s)
            Signal.OFFER -> p.onOffer(s)
            Signal.ANSWER -> p.onAnswer(s)
            Signal.CANDIDATE -> p.onCandidate(s)
            Signal.RESTART -> p.restartIce()
            Signal.AGAIN -> p.renegotiate()
            Signal.BYE -> p.end("${s.from} left")
        }
    }

    private companion object {
        const val OFFER_AGAIN_MS = 1500L
        const val OFFER_TRIES = 20

        const val RESTART_AFTER_MS = 2000L

        const val MEASURE_MS = 5_000L

        /** Pause after draining, before the connections close. */
        const val GOODBYE_MS = 250L
        /** How long to wait for buffered data before ending. */
        const val DRAIN_NS = 1_000_000_000L
        /** Least time between two hellos to the same peer. */
        const val HELLO_AGAIN_NS = 1_000_000_000L
        /** Payload per piece, so a piece with its 5-byte header is 16 KiB. */
        const val PIECE_BYTES = 16 * 1024 - 5
        // Buffered bytes on the reliable channel above which a sender waits.
        const val MAX_QUEUED = 1024L * 1024
        const val QUEUE_WAIT_MS = 10_000

        // Candidates kept for a generation not started yet.
        const val MAX_AHEAD = 64

        // Frame types on the reliable channel.
        const val OPEN: Byte = 1
        const val ACCEPT: Byte = 2
        const val REFUSE: Byte = 3
        const val PIECE: Byte = 4
        const val LAST: Byte = 5
        const val CLOSE: Byte = 6
    }

    /** The one connection to one other device, and the links carried over it. */
    private inner class Peer(val id: String) {
        // Exactly one side offers, so there is exactly one connection.
        val offerer = self < id

        @Volatile var pc: RtcPeer? = null
        @Volatile var gen = 0
        // Candidates heard before the remote description was set.
        private val early = ArrayList<Candidate>()
        // Candidates for a generation newer than the current one.
        private val ahead = ArrayList<Signal>()
        // The kinds of way seen in each direction, for the log.
        private val waysOut = Collections.synchronizedSet(HashSet<String>())
        private val waysIn = Collections.synchronizedSet(HashSet<String>())

        /** Log each kind of way once, the first time it is seen in a direction. */
        fun noteWay(sdp: String, out: Boolean, held: Boolean = false) {
            val f = sdp.split(" ")
            val kind = f.getOrNull(f.indexOf("typ") + 1) ?: return
            val addr = f.getOrNull(4).orEmpty()
            val way = if (kind != "host") kind else "host " + when {
                addr.endsWith(".local") -> "mdns"
                ":" in addr -> "ipv6"
                PrivateCandidates.localOnly(addr) -> "private"
                else -> "public"
            }
            val label = if (held) "$way (kept back)" else way
            if ((if (out) waysOut else waysIn).add(label)) {
                NetLog.add("rtc: $id way ${if (out) "out" else "in"}: $label")
            }
        }

        private var remoteSet = false
        private var restarting = false
        private var answeredBy: String? = null
        private var offeredBy: String? = null
        // The last offer answered and its answer, so an offer heard twice gets the same answer again.
        private var lastOffer: String? = null
        private var lastAnswer: Sdp? = null
        private var disconnectedSince = 0L
        private var reliableOpen = false
        private var quickOpen = false
        private val lock = Object()
        private val links = ConcurrentHashMap<Int, RtcLink>()

        val open: Boolean get() = synchronized(lock) { reliableOpen && quickOpen }

        /** Runs [task] on the actor thread, logging what it throws. */
        private fun act(task: () -> Unit) {
            if (closed) return
            try {
                actor.execute {
                    try {
                        task()
                    } catch (e: Exception) {
                        NetLog.add("rtc: $id: ${e.message}")
                    }
                }
            } catch (_: RejectedExecutionException) {
            }
        }

        // Starts connecting if there is no connection yet: the offerer offers, the other side says hello.
        @Throws(SocketException::class)
        fun connect() {
            if (closed) throw SocketException("Closed")
            act {
                if (pc == null) if (offerer) startOffer() else hello()
            }
        }

        private var lastHello = 0L

        private fun hello() {
            val now = System.nanoTime()
            if (lastHello != 0L && now - lastHello < HELLO_AGAIN_NS) return
            lastHello = now
            signalSafely(Signal(Signal.HELLO, self, id, gen, instance))
        }

        /** Both channels are open, which is what has to be true before anything is handed over. */
        @Throws(InterruptedException::class, SocketException::class, SocketTimeoutException::class)
        fun awaitOpen(until: Long) {
            var asked = System.nanoTime()
            synchronized(lock) {
                while (!reliableOpen || !quickOpen) {
                    if (closed) throw SocketException("Closed")
                    val now = System.nanoTime()
                    if (now >= until) {
                        val out = waysOut.sorted().joinToString().ifEmpty { "none" }
                        val into = waysIn.sorted().joinToString().ifEmpty { "none" }
                        NetLog.add("rtc: $id not connected in time (ways out: $out; in: $into)")
                        throw SocketTimeoutException("connect timed out")
                    }
                    if (now - asked > 1_000_000_000L) {
                        // Ask again each second, in case the earlier request was lost.
                        asked = now
                        act { if (pc == null) if (offerer) startOffer() else hello() }
                    }
                    lock.wait(((until - now) / 1_000_000).coerceIn(1, 50))
                }
            }
        }

        private fun fresh(g: Int): RtcPeer {
            pc?.let {
                pc = null
                failLinks("Connection replaced")
                setOpen(reliable = false, quick = false)
                it.close()
            }
            gen = g
            remoteSet = false
            early.clear()
            // Candidates for this generation that arrived before it started.
            early += ahead.filter { it.gen == g }.map { Candidate(it.mid, it.index, it.sdp!!) }
            ahead.removeAll { it.gen <= g }
            disconnectedSince = 0L
            restarting = false
            lastOffer = null
            lastAnswer = null
            waysOut.clear()
            waysIn.clear()
            answeredBy = null
            offeredBy = null
            againLater = false
            val events = Events()
            val made = rtc.peer(iceServers(), events)
            // Before any description is made, so it includes voice when that is on.
            made.setVoice(voiceOn)
            // A chosen volume for this peer carries over to the new connection.
            voiceVolumes[id]?.let { made.setVoiceVolume(it) }
            events.pc = made
            pc = made
            return made
        }

        private fun setOpen(reliable: Boolean, quick: Boolean) {
            synchronized(lock) {
                reliableOpen = reliable
                quickOpen = quick
                lock.notifyAll()
            }
        }

        private fun startOffer() {
            // Seconds since the epoch keep the generation ahead of one used before a restart of this app.
            val g = (System.currentTimeMillis() / 1000).toInt().coerceAtLeast(gen + 1)
            val made = fresh(g)
            made.offer(false).whenComplete { sdp, e ->
                act {
                    if (e != null || sdp == null) {
                        NetLog.add("rtc: no offer for $id: ${e?.message}")
                        return@act
                    }
                    sendOffer(made, g, sdp, 0)
                }
            }
        }

        // Resends the offer every OFFER_AGAIN_MS until it is answered, up to OFFER_TRIES times.
        private fun sendOffer(made: RtcPeer, g: Int, sdp: Sdp, tries: Int) {
            if (pc != made || remoteSet) return
            if (tries >= OFFER_TRIES) {
                NetLog.add("rtc: no answer from $id")
                endNow("No answer")
                return
            }
            signalSafely(Signal(Signal.OFFER, self, id, g, instance, sdp.type, outgoing(sdp.sdp)))
            runCatching {
                timers.schedule({ act { sendOffer(made, g, sdp, tries + 1) } }, OFFER_AGAIN_MS, TimeUnit.MILLISECONDS)
            }
        }

        fun onHello(s: Signal) {
            act {
                if (!offerer) return@act
                when {
                    pc == null -> startOffer()
                    // A different instance answered before, so the other side started over.
                    answeredBy != null && s.instance != answeredBy -> startOffer()
                    // Asking about a generation at least as new as ours.
                    s.gen >= gen -> startOffer()
                    else -> {}
                }
            }
        }

        fun onOffer(s: Signal) {
            act {
                val o = s.sdp ?: return@act
                if (offerer) return@act
                val reuse = pc
                // An offer for this connection from the same instance is answered on it; a newer
                // one, or one from another instance, gets a fresh connection.
                val target: RtcPeer
                if (s.gen <= gen && (reuse == null || offeredBy == null || s.instance == offeredBy)) {
                    if (s.gen != gen || reuse == null) return@act
                    if (o == lastOffer) {
                        // The same offer heard again: resend the answer already made.
                        lastAnswer?.let {
                            signalSafely(
                                Signal(
                                    Signal.ANSWER, self, id, gen, instance, it.type, outgoing(it.sdp),
                                ),
                            )
                        }
                        return@act
                    }
                    target = reuse
                } else {
                    target = fresh(s.gen)
                }
                lastOffer = o
                lastAnswer = null
                offeredBy = s.instance
                target.answer(Sdp(s.sdpType ?: "offer", o)).whenComplete { sdp, e ->
                    act {
                        if (e != null || sdp == null) {
                            NetLog.add("rtc: no answer for $id: ${e?.message}")
                            return@act
                        }
                        if (pc != target) return@act // Replaced by a newer offer
                        lastAnswer = sdp
                        remoteSet = true
                        early.forEach { target.addCandidate(it) }
                        early.clear()
                        signalSafely(
                            Signal(Signal.ANSWER, self, id, s.gen, instance, sdp.type, outgoing(sdp.sdp)),
                        )
                    }
                }
            }
        }

        fun onAnswer(s: Signal) {
            act {
                val a = s.sdp ?: return@act
                if (!offerer) return@act
                val target = pc ?: return@act
                if (s.gen != gen || (remoteSet && !restarting)) return@act
                // During a restart only the instance that answered before may answer.
                if (restarting) {
                    val by = answeredBy
                    if (by != null && s.instance != by) return@act
                }
                answeredBy = s.instance
                remoteSet = true
                restarting = false
                target.accept(Sdp(s.sdpType ?: "answer", a)).whenComplete { _, e ->
                    act {
                        if (e != null) {
                            NetLog.add("rtc: answer from $id refused: ${e.message}")
                            return@act
                        }
                        if (pc != target) return@act
                        early.forEach { target.addCandidate(it) }
                        early.clear()
                        if (againLater) {
                            againLater = false
                            renew(ice = false)
                        }
                    }
                }
            }
        }

        fun onCandidate(s: Signal) {
            act {
                val raw = s.sdp ?: return@act
                if (s.gen > gen) {
                    // For a connection not started here yet; kept until it is.
                    if (ahead.size < MAX_AHEAD) ahead += s
                    return@act
                }
                val target = pc ?: return@act
                if (s.gen != gen) return@act // An attempt this peer gave up on
                val c = Candidate(s.mid, s.index, raw)
                noteWay(raw, out = false)
                // Added only once the remote description is set and earlier ones have gone in.
                if (remoteSet && early.isEmpty()) target.addCandidate(c) else early += c
            }
        }

        /** The network has moved, so new paths are needed: an ICE restart. */
        fun restartIce() = act { renew(ice = true) }

        /** A new description is needed, but the paths still work. */
        fun renegotiate() = act { renew(ice = false) }

        /** Voice was switched on or off, which needs a renegotiation. */
        fun voiceChanged() = act {
            val target = pc ?: return@act
            target.setVoice(voiceOn)
            renew(ice = false)
        }

        private var againLater = false

        private fun renew(ice: Boolean, tries: Int = 2) {
            val target = pc ?: return
            if (!offerer) {
                // Only the offerer makes offers, so ask it to.
                signalSafely(Signal(if (ice) Signal.RESTART else Signal.AGAIN, self, id, gen))
                return
            }
            if (restarting || !remoteSet) {
                if (!ice) againLater = true
                return
            }
            restarting = true
            val g = gen
            target.offer(ice).whenComplete { sdp, e ->
                act {
                    if (e != null || sdp == null) {
                        restarting = false
                        return@act
                    }
                    if (pc != target || gen != g) return@act
                    signalSafely(Signal(Signal.OFFER, self, id, g, instance, sdp.type, outgoing(sdp.sdp)))
                    runCatching {
                        timers.schedule({
                            act {
                                if (gen != g || !restarting) return@act
                                // No answer in time.
                                restarting = false
                                when {
                                    // Still disconnected: restart ICE.
                                    disconnectedSince != 0L -> restartIce()
                                    // A lost renegotiation is tried again a limited number of times.
                                    !ice && tries > 0 -> renew(ice = false, tries = tries - 1)
                                }
                            }
                        }, 4000, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }

        // Ends on the actor thread, as when the other side says bye.
        fun end(reason: String) = act { endNow(reason) }

        fun endAtOnce(reason: String) {
            failLinks(reason)
            setOpen(reliable = false, quick = false)
            pc?.close()
            pc = null
        }

        private fun endNow(reason: String) {
            val leaving = pc
            pc = null
            remoteSet = false
            failLinks(reason)
            setOpen(reliable = false, quick = false)
            leaving?.close()
        }

        private fun failLinks(reason: String) {
            links.values.forEach { it.lost(reason) }
            links.clear()
        }

        /** Reads the round trip again every MEASURE_MS for as long as this connection is current. */
        private fun measure(events: Events) {
            runCatching {
                timers.schedule({
                    val c = events.pc
                    if (c != null && c === pc && !closed) {
                        c.path().whenComplete { p, _ ->
                            if (p != null) p.rttMs?.let { rtts[id] = it }
                        }
                        measure(events)
                    }
                }, MEASURE_MS, TimeUnit.MILLISECONDS)
            }
        }

        private fun onState(state: PeerState) {
            val name = state.name.lowercase()
            NetLog.add("rtc: $id $name")
            when (state) {
                PeerState.CONNECTED -> disconnectedSince = 0
                PeerState.DISCONNECTED -> {
                    val at = System.nanoTime().also { disconnectedSince = it }
                    // Restart ICE if still disconnected after RESTART_AFTER_MS.
                    runCatching {
                        timers.schedule({ act { if (disconnectedSince == at) restartIce() } }, RESTART_AFTER_MS, TimeUnit.MILLISECONDS)
                    }
                }
                PeerState.FAILED -> restartIce()
                PeerState.CLOSED -> endNow("Connection closed")
                else -> {}
            }
        }

        fun onMessage(channel: Int, data: ByteArray) {
            if (channel == RtcPeer.QUICK) {
                // A datagram: the port first, then the bytes, handed to whoever listens on it.
                if (data.size < 4) return
                val port = ByteBuffer.wrap(data).int
                endpoints[port]?.arrive(data.copyOfRange(4, data.size))
                return
            }
            if (data.size < 5) return
            val b = ByteBuffer.wrap(data)
            val type = b.get()
            val link = b.int
            when (type) {
                OPEN -> {
                    val port = b.int
                    val listener = listeners[port]
                    // Nobody listening on the port is answered with a refusal.
                    if (listener == null || closed) {
                        sendFrame(simple(REFUSE, link))
                        return
                    }
                    val lk = RtcLink(this, link)
                    links[link] = lk
                    if (listener.offer(lk)) sendFrame(simple(ACCEPT, link)) else {
                        links.remove(link)
                        sendFrame(simple(REFUSE, link))
                    }
                }
                ACCEPT -> links[link]?.accepted()
                REFUSE -> links.remove(link)?.refused()
                PIECE, LAST -> links[link]?.piece(data, 5, last = type == LAST)
                CLOSE -> links.remove(link)?.ended()
            }
        }

        // The offerer numbers its links even, the other side odd, so they never clash.
        private var nextLink = if (offerer) 2 else 3

        fun newLink(): RtcLink = synchronized(lock) {
            RtcLink(this, nextLink).also {
                nextLink += 2
                links[it.id] = it
            }
        }

        fun drop(link: Int) {
            links.remove(link)
        }

        /** Sends on the reliable channel, first waiting up to QUEUE_WAIT_MS while more than
         *  MAX_QUEUED bytes are buffered. False when there is no connection. */
        fun sendFrame(frame: ByteArray, stillWanted: () -> Boolean = { true }): Boolean {
            val handle = pc ?: return false
            var waited = 0
            while (handle.buffered(RtcPeer.RELIABLE) > MAX_QUEUED && waited < QUEUE_WAIT_MS && !closed && stillWanted()) {
                Thread.sleep(2)
                waited += 2
            }
            return handle.send(RtcPeer.RELIABLE, frame)
        }

        /** Best effort on the quick channel; without an open connection the datagram is dropped. */
        fun sendQuick(port: Int, bytes: ByteArray) {
            val handle = pc
            if (handle == null || !open) {
                // Start connecting for later datagrams; this one is not kept.
                if (handle == null && !closed) runCatching { connect() }
                return
            }
            handle.send(RtcPeer.QUICK, ByteBuffer.allocate(bytes.size + 4).putInt(port).put(bytes).array())
        }

        private fun signalSafely(s: Signal) {
            try {
                signaling.send(s)
            } catch (e: Exception) {
                NetLog.add("rtc: couldn't signal ${s.kind} to $id: ${e.message}")
            }
        }

        inner class Events : RtcPeer.Events {
            @Volatile var pc: RtcPeer? = null

            private fun current() = pc != null && pc === this@Peer.pc

            override fun onCandidate(candidate: Candidate) {
                val g = gen
                // When hiding addresses, local candidates are kept back and only noted.
                val c = if (hideAddresses) {
                    val pub = PrivateCandidates.candidate(candidate.sdp)
                    if (pub == null) {
                        if (current()) noteWay(candidate.sdp, out = true, held = true)
                        return
                    }
                    pub
                } else candidate.sdp
                if (current()) noteWay(c, out = true)
                if (current()) signalSafely(
                    Signal(Signal.CANDIDATE, self, id, g, sdp = c, mid = candidate.mid, index = candidate.index),
                )
            }

            override fun onState(state: PeerState) {
                val mine = pc
                act { if (mine === this@Peer.pc) this@Peer.onState(state) }
            }

            override fun onOpen(channel: Int) {
                if (!current()) return
                synchronized(lock) {
                    if (channel == RtcPeer.RELIABLE) reliableOpen = true else quickOpen = true
                    lock.notifyAll()
                }
                // Both channels are open: log the path taken and keep measuring it.
                if (open) {
                    pc?.path()?.whenComplete { p, _ ->
                        if (p == null) return@whenComplete
                        p.rttMs?.let { rtts[id] = it }
                        NetLog.add("rtc: $id ${p.kind}${p.rttMs?.let { ", $it ms" } ?: ""}")
                    }
                    measure(this)
                }
            }

            override fun onMessage(channel: Int, data: ByteArray) {
                if (current()) this@Peer.onMessage(channel, data)
            }
        }
    }

    /** Datagrams on one port; when the queue is full the oldest one is dropped. */
    private inner class RtcDatagrams(override val port: Int) : Datagrams {
        @Volatile private var closed = false
        private val queue = LinkedBlockingQueue<ByteArray>(256)

        fun arrive(bytes: ByteArray) {
            if (!queue.offer(bytes)) {
                queue.poll()
                queue.offer(bytes)
            }
        }

        @Throws(SocketException::class)
        override fun send(bytes: ByteArray, to: Address) {
            if (closed) throw SocketException("Socket closed")
            if (to.host == self) {
                endpoints[to.port]?.arrive(bytes.copyOf())
                return
            }
            peer(to.host).sendQuick(to.port, bytes)
        }

        @Throws(InterruptedException::class, SocketException::class)
        override fun receive(buf: ByteArray, timeoutMs: Int): Int {
            if (closed) throw SocketException("Socket closed")
            val it = queue.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                ?: return if (closed) throw SocketException("Socket closed") else -1
            val n = minOf(it.size, buf.size)
            it.copyInto(buf, 0, 0, n)
            return n
        }

        override fun close() {
            closed = true
            endpoints.remove(port, this)
        }
    }

    /** One stream over a peer's reliable channel. A send waiting on a full buffer gives up once
     *  the link is closed or lost.
     */
    private inner class RtcLink(private val peer: Peer, val id: Int) : Link {
        @Volatile private var closed = false
        @Volatile override var timeoutMs = 0
        override val remoteHost get() = peer.id
        override val localHost get() = self
        override val isClosed get() = closed

        private var state = 0 // 0 waiting, 1 accepted, 2 refused
        private var lostReason: String? = null

        fun accepted() = synchronized(lock) {
            state = 1
            lock.notifyAll()
        }

        fun refused() = synchronized(lock) {
            state = 2
            lock.notifyAll()
        }

        fun awaitAccepted(until: Long): Link = synchronized(lock) {
            while (state == 0 && lostReason == null) {
                val now = System.nanoTime()
                if (now >= until) {
                    peer.drop(id)
                    throw SocketTimeoutException("connect timed out")
                }
                lock.wait(((until - now) / 1_000_000).coerceIn(1, 50))
            }
            if (state != 1) throw ConnectException(lostReason ?: "Connection refused")
            this
        }

        private val lock = Object()
        private val inbox = ArrayDeque<Pair<Byte, ByteArray>?>() // Null is the end.
        private val partial = ByteArrayOutputStream()

        fun piece(data: ByteArray, from: Int, last: Boolean) = synchronized(lock) {
            partial.write(data, from, data.size - from)
            if (!last) return@synchronized
            val whole = partial.toByteArray()
            partial.reset()
            if (whole.isNotEmpty()) {
                inbox.addLast(whole[0] to whole.copyOfRange(1, whole.size))
                lock.notifyAll()
            }
        }

        fun ended() = synchronized(lock) {
            inbox.addLast(null)
            lock.notifyAll()
        }

        fun lost(reason: String) = synchronized(lock) {
            lostReason = reason
            lock.notifyAll()
        }

        override fun send(vararg messages: Pair<Byte, ByteArray>) {
            // One sender per peer at a time.
            synchronized(peer) {
                for ((type, payload) in messages) {
                    if (closed) throw SocketException("Socket closed")
                    lostReason?.let { throw SocketException(it) }
                    val body = ByteArray(payload.size + 1).also {
                        it[0] = type
                        payload.copyInto(it, 1)
                    }
                    var at = 0
                    while (true) {
                        val n = minOf(PIECE_BYTES, body.size - at)
                        val done = at + n >= body.size
                        val ok = peer.sendFrame(
                            ByteBuffer.allocate(n + 5)
                                .put(if (done) LAST else PIECE)
                                .putInt(id)
                                .put(body, at, n)
                                .array(),
                        ) { !closed && lostReason == null }
                        if (!ok) throw SocketException("Connection lost")
                        if (closed) throw SocketException("Socket closed")
                        at += n
                        if (done) break
                    }
                }
            }
        }

        @Throws(EOFException::class, SocketException::class, SocketTimeoutException::class)
        override fun receive(): Pair<Byte, ByteArray> {
            val limit = timeoutMs // Read once, so the deadline is fixed when the wait starts.
            val until = if (limit > 0) System.nanoTime() + limit * 1_000_000L else Long.MAX_VALUE
            synchronized(lock) {
                while (true) {
                    if (closed) throw SocketException("Socket closed")
                    if (inbox.isNotEmpty()) return inbox.removeFirst() ?: throw EOFException()
                    lostReason?.let { throw SocketException(it) }
                    val now = System.nanoTime()
                    if (now >= until) throw SocketTimeoutException("Read timed out")
                    lock.wait(((until - now) / 1_000_000).coerceIn(1, 50))
                }
            }
        }

        override fun close() {
            if (closed) return
            closed = true
            synchronized(lock) { lock.notifyAll() }
            peer.drop(id)
            runCatching { peer.sendFrame(simple(CLOSE, id)) }
        }
    }

    private inner class RtcListener(override val port: Int) : Listener {
        @Volatile private var closed = false
        private val queue = LinkedBlockingQueue<Link>()

        @Synchronized fun offer(link: Link) = !closed && queue.offer(link)

        @Throws(SocketException::class)
        override fun accept(): Link {
            while (!closed) {
                queue.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
            }
            throw SocketException("Socket closed")
        }

        // Synchronized with offer, so no link is queued after close has closed those waiting.
        @Synchronized override fun close() {
            closed = true
            listeners.remove(port, this)
            // Links that came in and were never accepted are closed, so their other ends hear it.
            generateSequence { queue.poll() }.forEach { it.close() }
        }
    }

    private fun open(link: Int, port: Int): ByteArray =
        ByteBuffer.allocate(9).put(OPEN).putInt(link).putInt(port).array()

    private fun simple(type: Byte, link: Int): ByteArray =
        ByteBuffer.allocate(5).put(type).putInt(link).array()
}
