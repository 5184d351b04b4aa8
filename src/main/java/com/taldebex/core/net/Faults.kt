/*
 * Holds fault-injection settings that other threads change and network code reads: a UDP loss
 * probability, a base delay plus random jitter, and a cut switch whose TCP effect is either
 * dropping or stalling. Both sampling methods share one Random and lock it for each draw.
 */
package com.taldebex.core.net

import java.util.concurrent.Executors
import kotlin.random.Random

class Faults {

    @Volatile var cut = false
        internal set
    @Volatile var udpDelayMs = 0
    @Volatile var udpJitterMs = 0
    @Volatile var udpLoss = 0.0
    @Volatile var tcp = TcpCut.DROP

    private val random = Random(System.nanoTime())

    internal fun lose(): Boolean {
        val p = udpLoss
        return p > 0 && synchronized(random) { random.nextDouble() } < p
    }
    internal fun delayMs(): Long {
        val d = udpDelayMs
        val j = udpJitterMs
        if (d <= 0 && j <= 0) return 0
        // nextInt(j + 1) makes the jitter inclusive, so a delay of 20 with jitter 10 yields 20 to
        // 30 ms.
        return d + if (j > 0) synchronized(random) { random.nextInt(j + 1) }.toLong() else 0L
    }

    internal val stalls get() = cut && tcp != TcpCut.DROP
    internal val drops get() = cut && tcp == TcpCut.DROP

    internal fun waitWhileStalled(closed: () -> Boolean) {
        while (stalls && !closed()) Thread.sleep(5)
    }

    companion object {
        // Shared daemon scheduler used to deliver delayed packets.
        val late by lazy {
            Executors.newSingleThreadScheduledExecutor {
                Thread(it, "net-faults").apply { isDaemon = true }
            }
        }
    }
}
