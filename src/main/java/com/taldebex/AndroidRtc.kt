/*
 * Adapts the org.webrtc Android library to the RtcFactory and RtcPeer interfaces. A lazily built
 * singleton initializes WebRTC once, with a hardware echo canceller and noise suppressor, and
 * hands out Peer objects that share its factory and one microphone track created on first use.
 * Each Peer builds a PeerConnection with two pre-negotiated data channels, runs offer and answer
 * through SdpObserver callbacks that complete CompletableFutures, and forwards ICE candidates,
 * connection state and channel messages to its Events. Voice sending is a stored flag that reaches
 * the audio transceiver only when the next offer or answer is built, and stats are read
 * asynchronously for the voice level and the path kind.
 */
package com.taldebex

import android.content.Context
import android.media.AudioAttributes
import com.taldebex.core.net.Candidate
import com.taldebex.core.net.IceServer
import com.taldebex.core.net.PathInfo
import com.taldebex.core.net.PeerState
import com.taldebex.core.net.RtcFactory
import com.taldebex.core.net.RtcPeer
import com.taldebex.core.net.Sdp
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WebRTC peer factory for Android, sharing one [PeerConnectionFactory] and one
 * microphone track across all peers.
 */
internal class AndroidRtc private constructor(context: Context) : RtcFactory {
    companion object {
        /**
         * Volatile so the unlocked read in get sees a fully built instance once it is published.
         */
        @Volatile
        private var instance: AndroidRtc? = null

        /** Guards the one process-wide [initialize] / [PeerConnectionFactory]. */
        fun get(context: Context): AndroidRtc {
            // The lock-free read covers every call after the first. The second check inside the
            // lock stops two racing threads from both calling initialize and building a second
            // factory. Later calls ignore their context.
            val existing = instance
            if (existing != null) return existing
            synchronized(this) {
                val again = instance
                if (again != null) return again
                return AndroidRtc(context).also { instance = it }
            }
        }
    }

    /**
     * Shared by every Peer. The two mic fields start null and are filled once by mic().
     */
    private val factory: PeerConnectionFactory
    private var micSource: AudioSource? = null
    private var micTrack: AudioTrack? = null

    init {
        // Only the application context reaches WebRTC, and the constructor parameter is not kept
        // as a field.
        val appContext = context.applicationContext
        // Must run before PeerConnectionFactory.builder below can create a factory.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions(),
        )
        val audio = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audio)
            .createPeerConnectionFactory()
    }

    /** Microphone track with software processing, created on first use. */
    @Synchronized
    private fun mic(): AudioTrack = micTrack ?: run {
        // Synchronized and cached in micTrack, so peers asking at once get the same track, and
        // these constraints apply only at its first creation.
        val constraints = MediaConstraints()
        listOf(
            "googEchoCancellation",
            "googNoiseSuppression",
            "googAutoGainControl",
            "googHighpassFilter",
        ).forEach { constraints.mandatory.add(MediaConstraints.KeyValuePair(it, "true")) }
        val source = factory.createAudioSource(constraints)
        micSource = source
        factory.createAudioTrack("mic", source).also { micTrack = it }
    }

    /** The microphone's software mute switch. */
    fun talking(talking: Boolean) {
        // Does nothing until some peer has sent voice and so created the track; the value is not
        // remembered for a track made later.
        micTrack?.setEnabled(talking)
    }

    /**
     * Each call builds a new PeerConnection on the shared factory.
     */
    override fun peer(ice: List<IceServer>, events: RtcPeer.Events): RtcPeer =
        Peer(ice, events)

    /**
     * Base observer that fails the given future on any create or set error, using a fallback
     * message when WebRTC gives a null one; subclasses override only the success they need.
     */
    internal abstract class Observer(
        private val done: CompletableFuture<*>,
    ) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {
            done.completeExceptionally(IllegalStateException(error ?: "WebRTC: create failed"))
        }

        override fun onSetFailure(error: String?) {
            done.completeExceptionally(IllegalStateException(error ?: "WebRTC: set failed"))
        }
    }

    // region Peer

    internal inner class Peer(
        ice: List<IceServer>,
        private val events: RtcPeer.Events,
    ) : RtcPeer, PeerConnection.Observer {
        internal val pc: PeerConnection
        /**
         * Indexed by the channel number used in send, buffered, onOpen and onMessage: 0 is
         * "links", 1 is "inputs".
         */
        private val channels: Array<DataChannel>

        @Volatile
        private var sendVoice = false

        /**
         * Kept so remote audio tracks arriving later through onAddTrack get the current volume.
         */
        @Volatile
        private var volume = 1.0

        init {
            val rtc = PeerConnection.RTCConfiguration(
                ice.map {
                    // Username and password are set only when non-null.
                    PeerConnection.IceServer.builder(it.urls).apply {
                        it.username?.let(::setUsername)
                        it.credential?.let(::setPassword)
                    }.createIceServer()
                }
            ).apply {
                // Unified plan provides the transceiver API used by audio(). Continual gathering
                // keeps producing candidates after the first round, and each one goes to
                // onCandidate.
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            }
            // createPeerConnection returns null on failure; requireNotNull turns that into an
            // IllegalArgumentException.
            pc = requireNotNull(factory.createPeerConnection(rtc, this)) { "WebRTC couldn't make a connection" }
            // Negotiated channels with fixed ids are opened by both ends without in-band
            // announcement, so both sides must use the same ids and onDataChannel stays empty.
            channels = arrayOf(
                pc.createDataChannel(
                    "links",
                    DataChannel.Init().apply { negotiated = true; id = 0; ordered = true },
                ),
                pc.createDataChannel(
                    "inputs",
                    DataChannel.Init().apply {
                        negotiated = true
                        id = 1
                        // Unordered with no retransmits: a lost message is dropped rather than
                        // resent.
                        ordered = false
                        maxRetransmits = 0
                    },
                ),
            )
            // The array index is the channel number reported; onOpen fires on each change into
            // OPEN.
            channels.forEachIndexed { i, dc ->
                dc.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) {}
                    override fun onStateChange() {
                        if (dc.state() == DataChannel.State.OPEN) events.onOpen(i)
                    }

                    override fun onMessage(buffer: DataChannel.Buffer) {
                        // Copies only the remaining bytes; text and binary messages both arrive as
                        // plain bytes.
                        val bytes = ByteArray(buffer.data.remaining())
                        buffer.data.get(bytes)
                        events.onMessage(i, bytes)
                    }
                })
            }
        }

        private fun constraints(restart: Boolean) = MediaConstraints().apply {
            // IceRestart makes the offer carry new ICE credentials.
            if (restart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }

        /** The first audio transceiver that is not stopped, if any. */
        private fun audio(): RtpTransceiver? =
            pc.transceivers.firstOrNull {
                // Stopped transceivers are skipped, so once an audio transceiver exists, later
                // offers reuse it.
                it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && !it.isStopped
            }

        private fun applyVoice(t: RtpTransceiver) {
            if (sendVoice) {
                // takeOwnership is false so disposing this peer leaves the shared mic track alive.
                t.sender.setTrack(mic(), false)
                t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            } else {
                t.sender.setTrack(null, false)
                t.setDirection(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
            }
        }

        override fun setVoice(send: Boolean) {
            // Only stored; it takes effect in the next offer or answer, so a change needs
            // renegotiation.
            sendVoice = send
        }

        override fun setVoiceVolume(volume: Double) {
            this.volume = volume
            (audio()?.receiver?.track() as? AudioTrack)?.setVolume(volume)
        }

        override fun voiceLevel(): CompletableFuture<Double?> {
            val done = CompletableFuture<Double?>()
            // Completes with null when there is no audio transceiver yet.
            val receiver = audio()?.receiver ?: return CompletableFuture.completedFuture(null)
            // Stats are limited to this receiver; a missing inbound-rtp entry or non-numeric
            // audioLevel gives null.
            pc.getStats(receiver) { report ->
                // Inbound playback level as reported by WebRTC.
                val level = report.statsMap.values
                    .firstOrNull { it.type == "inbound-rtp" }
                    ?.members?.get("audioLevel") as? Number
                done.complete(level?.toDouble())
            }
            return done
        }

        override fun offer(restart: Boolean) = CompletableFuture<Sdp>().apply {
            // Reuses or adds a receive-only audio transceiver, then applyVoice may switch it to
            // send-receive before the offer is built.
            val t = audio()
                ?: pc.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                )
            applyVoice(t)
            // Chain: createOffer, then setLocal, then the future completes; any failure completes
            // it exceptionally through Observer.
            pc.createOffer(object : Observer(this) {
                override fun onCreateSuccess(sdp: SessionDescription) = setLocal(sdp, this@apply)
            }, constraints(restart))
        }

        override fun answer(offer: Sdp) = CompletableFuture<Sdp>().apply {
            pc.setRemoteDescription(object : Observer(this) {
                override fun onSetSuccess() {
                    // The transceiver exists only if the remote offer carried audio; otherwise
                    // voice is not applied.
                    audio()?.let(::applyVoice)
                    pc.createAnswer(object : Observer(this@apply) {
                        override fun onCreateSuccess(sdp: SessionDescription) =
                            setLocal(sdp, this@apply)
                    }, constraints(false))
                }
            }, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))
        }

        /**
         * Completes only after the local description is set, with the type as canonicalForm, such
         * as "offer" or "answer".
         */
        private fun setLocal(sdp: SessionDescription, done: CompletableFuture<Sdp>) {
            pc.setLocalDescription(object : Observer(done) {
                override fun onSetSuccess() {
                    done.complete(Sdp(sdp.type.canonicalForm(), sdp.description))
                }
            }, sdp)
        }

        override fun accept(answer: Sdp) = CompletableFuture<Unit>().apply {
            pc.setRemoteDescription(object : Observer(this) {
                override fun onSetSuccess() {
                    // Completes once the remote answer is applied.
                    complete(Unit)
                }
            }, SessionDescription(SessionDescription.Type.ANSWER, answer.sdp))
        }

        override fun addCandidate(candidate: Candidate) {
            pc.addIceCandidate(IceCandidate(candidate.mid, candidate.index, candidate.sdp))
        }

        override fun send(channel: Int, data: ByteArray): Boolean {
            // An index other than 0 or 1 throws. Returns false if the channel is not open or send
            // rejects the data.
            val dc = channels[channel]
            return dc.state() == DataChannel.State.OPEN &&
                dc.send(DataChannel.Buffer(ByteBuffer.wrap(data), true))
        }

        /**
         * Bytes queued on that channel and not yet sent.
         */
        override fun buffered(channel: Int): Long = channels[channel].bufferedAmount()

        override fun path() = CompletableFuture<PathInfo?>().apply {
            pc.getStats { report ->
                val stats = report.statsMap
                // Uses the nominated, succeeded pair; before connection there is none and the
                // result is null.
                val pair = stats.values.firstOrNull {
                    it.type == "candidate-pair" &&
                        it.members["nominated"] == true &&
                        it.members["state"] == "succeeded"
                }
                if (pair == null) {
                    complete(null)
                    return@getStats
                }
                // Looks up the candidate's own stats entry by id; an unknown id gives null.
                fun candidateType(id: Any?) =
                    stats[id as? String]?.members?.get("candidateType") as? String
                val local = candidateType(pair.members["localCandidateId"])
                val remote = candidateType(pair.members["remoteCandidateId"])
                // Any relay side gives "relay"; host and host gives "nearby"; anything else, such
                // as srflx with host or a missing type, gives "direct".
                val kind = when {
                    local == "relay" || remote == "relay" -> "relay"
                    local == "host" && remote == "host" -> "nearby"
                    else -> "direct"
                }
                // The stat is in seconds and is truncated to milliseconds: 0.0234 becomes 23; null
                // if absent or not a Double.
                val rtt = (pair.members["currentRoundTripTime"] as? Double)
                    ?.let { (it * 1000).toInt() }
                complete(PathInfo(kind, rtt))
            }
        }

        /**
         * Observers go first so no channel callbacks reach events while closing. Disposing frees
         * the native channels and connection, which closing alone leaves behind.
         */
        override fun close() {
            // Unregistering first keeps channel callbacks from reaching events during close.
            channels.forEach {
                it.unregisterObserver()
                it.close()
                it.dispose()
            }
            // Disposed after the channels it created.
            pc.dispose()
        }

        override fun onIceCandidate(candidate: IceCandidate) = events.onCandidate(
            Candidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
        )

        /**
         * Maps each WebRTC state one-to-one onto PeerState.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = events.onState(
            when (newState) {
                PeerConnection.PeerConnectionState.NEW -> PeerState.NEW
                PeerConnection.PeerConnectionState.CONNECTING -> PeerState.CONNECTING
                PeerConnection.PeerConnectionState.CONNECTED -> PeerState.CONNECTED
                PeerConnection.PeerConnectionState.DISCONNECTED -> PeerState.DISCONNECTED
                PeerConnection.PeerConnectionState.FAILED -> PeerState.FAILED
                PeerConnection.PeerConnectionState.CLOSED -> PeerState.CLOSED
            }
        )

        /**
         * The remaining callbacks are ignored; state comes only from onConnectionChange.
         */
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}

        /**
         * Applies the stored volume to each new remote audio track.
         */
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            (receiver.track() as? AudioTrack)?.setVolume(volume)
        }
    }

    // endregion
}
