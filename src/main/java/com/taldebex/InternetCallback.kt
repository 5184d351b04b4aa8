package com.taldebex

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler

import androidx.compose.runtime.MutableState

/**
 * Recomputes whether the device has internet whenever a network's capabilities
 * change or a network is lost, updating the state on the main thread.
 */
class InternetCallback(
    private val main: Handler,
    private val cm: ConnectivityManager,
    private val internet: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    /**
     * The state is written on the main thread through the handler and recomputed from cm, not from
     * this network's caps.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        main.post { internet.value = internetNow(cm) }
    }

    /**
     * Losing one network need not mean no internet, so the state is recomputed, not cleared.
     */
    override fun onLost(network: Network) {
        main.post { internet.value = internetNow(cm) }
    }
}

/** Whether any network the phone has right now reaches the internet, as Android has checked. */
@Suppress("DEPRECATION")
fun internetNow(cm: ConnectivityManager): Boolean = runCatching {
    cm.allNetworks.any { n ->
        val caps = cm.getNetworkCapabilities(n) ?: return@any false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}.getOrDefault(false)
