/*
 * Runs LAN discovery end to end in a second JVM: the test starts LanRun under unshare through a
 * shell that first raises the veth pair, reads all it prints and compares only its found and
 * joined lines. LanRun hosts a room, waits for that room's beacon, probes the host over TCP, joins
 * through the parsed room key and prints the seat it got.
 */
package com.taldebex.core.net

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Test

/**
 * A LAN host beacons to every interface's broadcast address, so it runs only in a network
 * namespace that this test makes, with a veth pair of its own (10.9.0.1/24): [LanRun] hosts there,
 * finds its beacon, probes the host and joins it by its room key.
 */
class LanRoomTest {
    @Test fun aHostIsFoundByItsBeaconAndJoinedByItsKey() {
        assumeTrue("needs unshare", File("/usr/bin/unshare").exists())
        // Skips rather than fails where unshare is absent or the system refuses a new network
        // namespace.
        assumeTrue("may not make a network namespace here", ProcessBuilder("unshare", "-n", "true").start().waitFor() == 0)
        val java = ProcessHandle.current().info().command().get()
        val setUp = "ip link set lo up && ip link add v0 type veth peer name v1 && ip addr add 10.9.0.1/24 brd + dev v0 " +
            "&& ip link set v0 up && ip link set v1 up && exec \"$0\" -cp \"$1\" com.taldebex.core.net.LanRun"
        val run = ProcessBuilder("unshare", "-n", "sh", "-c", setUp, java, System.getProperty("java.class.path"))
            .redirectErrorStream(true).start()
        // readText returns only at end of stream, so by the time waitFor runs the child has
        // normally closed its output.
        val out = run.inputStream.bufferedReader().readText()
        run.waitFor(60, TimeUnit.SECONDS)
        // The whole output is the failure message, so a mismatch shows everything LanRun printed.
        assertEquals(out, "found The King at 10.9.0.1\njoined as player 2\n", out.lines().filter { it.startsWith("found") || it.startsWith("joined") }.joinToString("") { "$it\n" })
        assertEquals(out, 0, run.exitValue())
    }
}

/** Run by [LanRoomTest] inside its network namespace. */
object LanRun {
    @JvmStatic fun main(args: Array<String>) {
        // Beacons go out only where every interface is this namespace's own.
        val up = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.map { it.name }
        if (up.any { it != "v0" && it != "v1" }) {
            println("not in the test's namespace: $up")
            exitProcess(2)
        }
        var found: Pair<Beacon, InetAddress>? = null
        val hear = BeaconListener { b, from -> found = b to from }
        val host = Room.host("Ann", "kof98", "The King", 42L, 7L, 2)
        host.start(Quiet())
        // One 10-second deadline covers both the wait for the beacon and the wait for the seating.
        val until = System.currentTimeMillis() + 10_000
        while (found == null && System.currentTimeMillis() < until) Thread.sleep(50)
        hear.close()
        val (beacon, from) = found ?: run { println("no beacon"); exitProcess(1) }
        val probed = probe(from, beacon.tcpPort)
        println("found ${probed.title} at ${from.hostAddress}")
        val (address, port) = parseRoomKey(host.key) ?: run { println("bad key ${host.key}"); exitProcess(1) }
        val player = Room.join(address, port, "Bob", "kof98", 42L, 7L)
        val seated = Quiet()
        player.start(seated)
        while (seated.epoch == 0 && System.currentTimeMillis() < until) Thread.sleep(50)
        println("joined as player ${player.localPlayer + 1}")
        player.close()
        host.close()
        exitProcess(0)
    }

    private class Quiet : RoomListener {
        @Volatile var epoch = 0
        override fun onRemote(player: Int, start: Int, masks: IntArray) {}
        override fun onDesync(frame: Int) {}
        override fun onSeating(epoch: Int, activeMask: Int, state: ByteArray?, startFrame: Int) { this.epoch = epoch }
        override fun captureState() = ByteArray(16)
        override fun onClosed(reason: String) {}
    }
}
