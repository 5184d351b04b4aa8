/*
 * Fetches voice levels per speaker, or an empty map if the call throws.
 */
package com.taldebex

import com.taldebex.core.net.WebRtcTransport

class GameActivityWatchSpeakersLevels(private val transport: WebRtcTransport) { suspend operator fun invoke(): Map<String, Double> = runCatching { transport.voiceLevels() }.getOrDefault(emptyMap()) }
