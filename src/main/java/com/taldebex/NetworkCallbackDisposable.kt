package com.taldebex

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Unregisters the network callback when the effect leaves the composition. */
class NetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val cm: ConnectivityManager?,
    private val callback: InternetCallback,
) : DisposableEffectResult {
    /**
     * With no cm nothing is unregistered; an unregister failure, such as for an unregistered
     * callback, is ignored.
     */
    override fun dispose() { runCatching { cm?.unregisterNetworkCallback(callback) } }
}
