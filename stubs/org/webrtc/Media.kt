// Stands in for the media classes of the Android WebRTC library (org.webrtc: MediaConstraints,
// MediaStreamTrack, AudioTrack, AudioSource, MediaStream, RtpTransceiver, RtpSender, RtpReceiver).
// Audio is silent: tracks carry nothing and report no level.
package org.webrtc

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = ArrayList()
}

open class MediaStreamTrack {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
}

/** A silent track: enabling it or setting its volume changes nothing that is heard. */
class AudioTrack : MediaStreamTrack() {
    fun setEnabled(enable: Boolean): Boolean = true

    fun setVolume(volume: Double) {}
}

class AudioSource

class MediaStream

class RtpSender {
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean = true
}

class RtpReceiver {
    private val track = AudioTrack()

    /** A silent remote track. */
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType, direction: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV)

    @Volatile var direction: RtpTransceiverDirection = direction
        private set

    val isStopped: Boolean get() = false

    val sender = RtpSender()

    val receiver = RtpReceiver()

    fun setDirection(direction: RtpTransceiverDirection): Boolean {
        this.direction = direction
        return true
    }
}
