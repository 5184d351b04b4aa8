// Stands in for org.webrtc.audio.JavaAudioDeviceModule and AudioDeviceModule of the Android WebRTC
// library: no microphone or speaker is opened; voice stays silent.
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = this
        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = this
        fun setAudioAttributes(attributes: AudioAttributes): Builder = this
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context): Builder = Builder()
    }
}
