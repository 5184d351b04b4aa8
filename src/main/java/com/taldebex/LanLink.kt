package com.taldebex

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Binds the process to the Wi-Fi network whose subnet holds the target
 * address, and hands the process back to the default route when the target is
 * known to sit elsewhere. Wi-Fi networks are watched whether or not they offer
 * internet access.
 */
class LanLink(
    context: Context,
    private val target: () -> String?,
    /**
     * Called when the process gets bound to a Wi-Fi network that has just
     * appeared.
     */
    private val onBack: () -> Unit = {},
) {
    private val connectivity =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /** Known Wi-Fi networks with their link properties, as last reported. */
    private val wifi = HashMap<Network, LinkProperties>()

    @Volatile
    private var stopped = false

    @Volatile
    private var bound: Network? = null

    private val looked = CountDownLatch(1)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(net: Network, props: LinkProperties) {
            // Only a network seen for the first time announces a handover; a
            // known one re-describing itself just triggers a recheck.
            val appeared = synchronized(wifi) { wifi.put(net, props) == null }
            recheck(appeared)
        }

        override fun onLost(net: Network) {
            synchronized(wifi) { wifi.remove(net) }
            recheck(false)
        }
    }

    init {
        try {
            // Dropping the internet capability lets local-only Wi-Fi match. If registration fails,
            // only refresh drives the binding.
            connectivity?.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Resolves the target again and settles the process route to match,
     * synchronously and without announcing.
     */
    fun refresh() =
        recheck(announce = false)

    /** Waits up to [ms] milliseconds until the route has been checked at least once. */
    fun await(ms: Long) {
        looked.await(ms, TimeUnit.MILLISECONDS)
    }

    private fun recheck(announce: Boolean) {
        // Callbacks that arrive after stop must not bind the process again.
        if (stopped) return
        try {
            bind(announce)
        } finally {
            // This counts down even when bind throws, so await never waits out its full timeout
            // because of a failed check.
            looked.countDown()
        }
    }

    /**
     * Binds the process to the Wi-Fi network that holds the target, or to the
     * default route when none does. While bound, a target that no network holds
     * leaves the binding alone as long as no Wi-Fi network is known at all.
     */
    private fun bind(announce: Boolean) {
        // A target that is blank, unresolvable or not IPv4 ends up as a null address, which sends
        // the process back to the default route.
        val address = target()?.let { runCatching { InetAddress.getByName(it) as? Inet4Address }.getOrNull() }
        val pick = address?.let { a -> synchronized(wifi) { wifi.entries.firstOrNull { (_, p) -> holds(p, a) }?.key } }
        // This check runs before the equality test so that, with no Wi-Fi known, an existing
        // binding survives even a target that resolves.
        if (address != null && pick == null && bound != null &&
            synchronized(wifi) { wifi.isEmpty() }) return
        // An unchanged pick skips both the bind call and the announcement, so repeated link
        // updates never call onBack again.
        if (pick == bound) return
        synchronized(this) {
            // Checked again here: stop may have come after recheck's check.
            if (stopped) return
            bound = pick
            runCatching { connectivity?.bindProcessToNetwork(pick) }
        }
        if (pick != null && announce) onBack()
    }

    /** Whether one of the network's IPv4 addresses shares its subnet with [a]. */
    private fun holds(props: LinkProperties, a: Inet4Address): Boolean =
        props.linkAddresses.any { link ->
            val own = link.address as? Inet4Address ?: return@any false
            // A prefix of 0 is refused. The shift count would be 32, which the JVM masks to 0,
            // giving a full mask instead of an empty one.
            val bits = link.prefixLength.takeIf { it in 1..32 } ?: return@any false
            // For example, a /24 gives -1 shl 8 = 0xFFFFFF00.
            val mask = if (bits == 32) -1 else (-1 shl (32 - bits))
            (own.toInt() and mask) == (a.toInt() and mask)
        }

    private fun Inet4Address.toInt(): Int =
        address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    /** Unregisters the callback and undoes the binding. */
    fun stop() {
        // This is set before unregistering, and under the lock bind holds while it binds, so a
        // callback still in flight either returns early or has bound before the undoing below.
        synchronized(this) { stopped = true }
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
        runCatching { connectivity?.bindProcessToNetwork(null) }
        bound = null
    }
}
