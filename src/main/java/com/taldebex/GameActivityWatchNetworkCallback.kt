/*
 * Handles network availability: a switch from a known network logs it, alerts the online transport
 * and triggers a rejoin on the UI thread.
 */
package com.taldebex

import android.net.ConnectivityManager
import android.net.Network

import com.taldebex.core.net.NetLog

import kotlin.jvm.internal.Ref

/**
 * While current is null, nothing fires and the network is only recorded.
 */
class GameActivityWatchNetworkCallback(private val current: Ref.ObjectRef<Network?>, private val activity: GameActivity) : ConnectivityManager.NetworkCallback() { override fun onAvailable(network: Network) { if (current.element != null && current.element != network) { NetLog.add("The phone's network changed: finding a new way to the others"); Netplay.online?.transport?.networkChanged(); activity.runOnUiThread { activity.tryRejoinNow() } }; current.element = network } }
