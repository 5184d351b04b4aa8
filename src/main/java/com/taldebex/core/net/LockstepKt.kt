@file:JvmName("LockstepKt")

package com.taldebex.core.net

// One frame of delay per 33ms of round trip, rounded, kept within 1..MAX_ONLINE_DELAY.
internal fun startingDelay(rttMs: Int): Int = ((rttMs + 16) / 33).coerceIn(1, MAX_ONLINE_DELAY)

// Upper bound for the starting delay.
internal const val MAX_ONLINE_DELAY = 4

// Net ids range over 0 until MAX_IDS.
const val MAX_IDS = 16

// How far our advantage exceeds the other side's, counting each side's input delay.
internal fun frameLead(advantage: Int, delay: Int, theirAdvantage: Int, theirDelay: Int) =
    advantage + theirDelay - (theirAdvantage + delay)
