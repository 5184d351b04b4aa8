// Stands in for org.webrtc.PeerConnection of the Android WebRTC library (its native code does not
// load on the JVM). Only the members the app calls. Instead of ICE, DTLS and SCTP, two connections
// meet over one TCP socket on 127.0.0.1: the offerer listens on a loopback port and names it in its
// SDP ("a=x-loop:<token>:<port>"); the answerer connects to it once it has set its answer and sends
// the token first; the offerer lets it in once the answer is applied. Both negotiated data channels
// ride that socket as [u8 channel id][u32 length][bytes] frames, one frame per send. ICE servers
// are never contacted; audio is silent.
package org.webrtc

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Every public call queues its work on the single callback thread, and the socket threads hand
 * their results back there too, so observer callbacks never overlap. Unlike the library, this stub
 * never calls onIceCandidate, onSignalingChange, onIceGatheringChange, onIceConnectionChange or
 * onDataChannel, and onConnectionChange only ever reports CONNECTING, CONNECTED, DISCONNECTED or
 * FAILED. Frames from all channels pass through one outbox and one writer thread over TCP, so
 * every channel is ordered and reliable while the socket lasts, whatever its ordered or
 * maxRetransmits settings ask for.
 */
class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var bundlePolicy = BundlePolicy.BALANCED
    }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    private class Frame(val channel: DataChannel, val id: Int, val bytes: ByteArray)

    private val token = UUID.randomUUID().toString()
    private val session = UUID.randomUUID().mostSignificantBits ushr 2
    /** Every callback runs here, one at a time, never on the caller's thread. */
    private val callbacks = Executors.newSingleThreadExecutor { Thread(it, "webrtc-loop").apply { isDaemon = true } }
    private val lock = Object()
    private val transceiverList = ArrayList<RtpTransceiver>()
    private val channels = ConcurrentHashMap<Int, DataChannel>()
    private val outbox = LinkedBlockingQueue<Frame>()
    private var version = 0
    private var server: ServerSocket? = null
    private var socket: Socket? = null
    private var answered = false
    private var remoteToken: String? = null
    private var remotePort = 0
    private var dialing = false
    private var everConnected = false
    @Volatile private var closed = false

    init {
        thread(isDaemon = true, name = "webrtc-loop-writer") { writeLoop() }
    }

    val transceivers: List<RtpTransceiver> get() = synchronized(lock) { ArrayList(transceiverList) }

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        RtpTransceiver(mediaType, init.direction).also { synchronized(lock) { transceiverList += it } }

    /** Negotiated channels only: both ends create the same [DataChannel.Init.id]. */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(this, init.id).also { channels[init.id] = it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val port = try {
            listen()
        } catch (e: IOException) {
            observer.onCreateFailure(e.message)
            return@post
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe(port)))
    }

    /**
     * The library fails createAnswer unless a remote offer has been set, but this stub always
     * succeeds. The answer names port 0 because only the offerer listens.
     */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describe(0)))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // Only the SDP type is read, and the signaling state is not checked. The library rejects a
        // description set out of turn, but here an answer always starts the dial and anything else
        // simply succeeds.
        if (sdp.type == SessionDescription.Type.ANSWER) dial()
        observer.onSetSuccess()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val loop = sdp.description.lines().map { it.trim() }.firstOrNull { it.startsWith(LOOP) }
            ?.removePrefix(LOOP)?.split(":")
        val port = loop?.getOrNull(1)?.toIntOrNull()
        // A description without the x-loop line fails here, unlike in the library, so standard SDP
        // from any other peer cannot be applied.
        if (port == null) {
            observer.onSetFailure("No loopback rendezvous in the description")
            return@post
        }
        synchronized(lock) {
            if (sdp.type == SessionDescription.Type.OFFER) {
                remoteToken = loop!![0]
                remotePort = port
                val wantsAudio = sdp.description.lines().any { it.startsWith("m=audio") }
                if (wantsAudio && transceiverList.none { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }) {
                    transceiverList += RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                }
            } else {
                answered = true
                lock.notifyAll()
            }
        }
        observer.onSetSuccess()
    }

    /** Candidates are not needed: the description names the loopback port. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = true

    /** No audio flows, so there is no inbound level. */
    fun getStats(receiver: RtpReceiver, callback: RTCStatsCollectorCallback) = post {
        callback.onStatsDelivered(RTCStatsReport(emptyMap()))
    }

    /** While connected: one nominated, succeeded host-to-host pair. */
    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val up = synchronized(lock) { socket != null }
        // These figures are fixed, not measured: the round-trip time is always 0.001, and the ids
        // are the constant strings pair, local and remote.
        val stats = if (!up) emptyList() else listOf(
            RTCStats("pair", "candidate-pair", mapOf(
                "nominated" to true, "state" to "succeeded",
                "localCandidateId" to "local", "remoteCandidateId" to "remote",
                "currentRoundTripTime" to 0.001,
            )),
            RTCStats("local", "local-candidate", mapOf("candidateType" to "host")),
            RTCStats("remote", "remote-candidate", mapOf("candidateType" to "host")),
        )
        callback.onStatsDelivered(RTCStatsReport(stats.associateBy { it.id }))
    }

    fun close() {
        val (ss, s) = synchronized(lock) {
            if (closed) return
            closed = true
            lock.notifyAll()
            server to socket
        }
        runCatching { ss?.close() }
        runCatching { s?.close() }
        channels.values.forEach { it.close() }
        callbacks.shutdown()
    }

    /** Closes; nothing native is left to free. */
    fun dispose() = close()

    internal fun enqueue(channel: DataChannel, id: Int, bytes: ByteArray): Boolean {
        if (closed) return false
        channel.queued.addAndGet(bytes.size.toLong())
        outbox.put(Frame(channel, id, bytes))
        return true
    }

    private fun post(task: () -> Unit) {
        try {
            callbacks.execute(task)
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun describe(port: Int): String {
        val (audio, ver) = synchronized(lock) {
            transceiverList.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO } to ++version
        }
        return buildString {
            append("v=0\r\no=- $session $ver IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            append("$LOOP$token:$port\r\n")
            append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
            if (audio != null) {
                append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                append("a=${audio.direction.name.lowercase().replace("_", "")}\r\n")
            }
        }
    }

    /** The offerer's loopback port, opened at its first offer and kept for its restarts. */
    private fun listen(): Int = synchronized(lock) {
        server?.let { return it.localPort }
        if (closed) throw IOException("Closed")
        val ss = ServerSocket(0, 50, LOOPBACK_ADDRESS)
        server = ss
        thread(isDaemon = true, name = "webrtc-loop-accept") { acceptLoop(ss) }
        ss.localPort
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!closed) {
            val s = try {
                ss.accept()
            } catch (_: IOException) {
                return
            }
            try {
                s.tcpNoDelay = true
                s.soTimeout = WAIT_MS
                if (DataInputStream(s.getInputStream()).readUTF() != token) throw IOException("Not ours")
                // Opens only once the answer is applied, as a real connection would.
                synchronized(lock) {
                    val until = System.currentTimeMillis() + WAIT_MS
                    while (!answered && !closed && System.currentTimeMillis() < until) lock.wait(100)
                    if (!answered) throw IOException("No answer")
                }
                s.soTimeout = 0
                s.getOutputStream().apply { write(1); flush() }
                attach(s)
            } catch (_: IOException) {
                runCatching { s.close() }
            }
        }
    }

    /** The answerer connects to the offerer's port, unless it already is connected. */
    private fun dial() {
        val (tok, port) = synchronized(lock) {
            val tok = remoteToken
            if (socket != null || dialing || tok == null || closed) return
            dialing = true
            tok to remotePort
        }
        thread(isDaemon = true, name = "webrtc-loop-dial") {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(LOOPBACK_ADDRESS, port), WAIT_MS)
                s.tcpNoDelay = true
                DataOutputStream(s.getOutputStream()).apply { writeUTF(tok); flush() }
                s.soTimeout = WAIT_MS
                if (s.getInputStream().read() != 1) throw IOException("Refused")
                s.soTimeout = 0
                synchronized(lock) { dialing = false }
                attach(s)
            } catch (_: IOException) {
                runCatching { s.close() }
                synchronized(lock) { dialing = false }
                if (!closed) post { observer.onConnectionChange(PeerConnectionState.FAILED) }
            }
        }
    }

    private fun attach(s: Socket) {
        val first = synchronized(lock) {
            if (closed) {
                runCatching { s.close() }
                return
            }
            socket?.let { runCatching { it.close() } }
            socket = s
            lock.notifyAll()
            (!everConnected).also { everConnected = true }
        }
        // Posted before the reader starts, so the channels open before any message for them is
        // delivered, as a real connection's do.
        post {
            if (first) observer.onConnectionChange(PeerConnectionState.CONNECTING)
            observer.onConnectionChange(PeerConnectionState.CONNECTED)
            if (first) channels.keys.sorted().forEach { channels[it]?.opened() }
        }
        thread(isDaemon = true, name = "webrtc-loop-reader") { readLoop(s) }
    }

    private fun readLoop(s: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(s.getInputStream()))
            while (true) {
                val id = input.readUnsignedByte()
                val bytes = ByteArray(input.readInt())
                input.readFully(bytes)
                val channel = channels[id] ?: continue
                post { channel.deliver(bytes) }
            }
        } catch (_: IOException) {
            dropped(s)
        }
    }

    private fun dropped(s: Socket) {
        synchronized(lock) {
            if (socket !== s) return
            socket = null
        }
        runCatching { s.close() }
        if (!closed) post { observer.onConnectionChange(PeerConnectionState.DISCONNECTED) }
    }

    /** Writes queued frames in order. Channel 0 waits through a drop; other channels lose theirs. */
    private fun writeLoop() {
        var current: Socket? = null
        var out: DataOutputStream? = null
        try {
            while (!closed) {
                val f = outbox.poll(200, TimeUnit.MILLISECONDS) ?: continue
                while (!closed) {
                    val s = synchronized(lock) {
                        while (socket == null && !closed && f.id == 0) lock.wait(200)
                        socket
                    } ?: break
                    try {
                        if (s !== current) {
                            current = s
                            out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                        }
                        val o = out!!
                        o.writeByte(f.id)
                        o.writeInt(f.bytes.size)
                        o.write(f.bytes)
                        if (outbox.isEmpty()) o.flush()
                        break
                    } catch (_: IOException) {
                        dropped(s)
                        if (f.id != 0) break
                    }
                }
                f.channel.queued.addAndGet(-f.bytes.size.toLong())
            }
        } catch (_: InterruptedException) {
        }
    }

    private companion object {
        const val LOOP = "a=x-loop:"
        const val WAIT_MS = 15_000
        val LOOPBACK_ADDRESS: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    }
}
