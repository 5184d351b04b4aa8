package com.taldebex

import com.taldebex.core.net.Beacon
import java.net.InetAddress

/** A discovered host: its beacon and the address it came from. */
data class FoundHost(val beacon: Beacon, val address: InetAddress)
