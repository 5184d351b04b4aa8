package com.taldebex

import com.taldebex.core.net.WebRtcTransport

/**
 * Applies voice settings live to the room transport: the send flag and every
 * stored peer volume.
 */
internal class ApplyVoice(
    private val transport: WebRtcTransport,
    private val send: Boolean,
    private val volumes: Map<String, Double>,
) {
    operator fun invoke() {
        // An empty volumes map still applies the send flag and leaves every peer volume unchanged.
        transport.voice(send)
        volumes.forEach { (host, v) -> transport.voiceVolume(host, v) }
    }
}
