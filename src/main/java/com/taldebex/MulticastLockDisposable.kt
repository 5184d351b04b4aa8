package com.taldebex

import android.net.wifi.WifiManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Releases the Wi-Fi multicast lock when the effect leaves the composition. */
class MulticastLockDisposable(
    private val scope: DisposableEffectScope,
    private val lock: WifiManager.MulticastLock,
) : DisposableEffectResult {
    /**
     * A release that throws, such as on a lock no longer held, is ignored so disposal does not
     * throw.
     */
    override fun dispose() { runCatching { lock.release() } }
}
