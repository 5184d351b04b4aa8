// Stands in for org.webrtc.PeerConnectionFactory of the Android WebRTC library, whose native code
// does not load on the JVM. Only the members the app calls; peers talk over loopback (PeerConnection.kt).
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack()

    /** The ICE servers in [config] are never contacted: the stand-in connects over 127.0.0.1 only. */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder(): Builder = Builder()
    }
}
