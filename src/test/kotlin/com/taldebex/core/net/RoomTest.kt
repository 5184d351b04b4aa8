package com.taldebex.core.net

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Rooms on 127.0.0.1: a host, a player and a watcher in one JVM. */
class RoomTest {
    // LAN sockets, but not LanTransport itself, so the host sends no beacons; the key is the port.
    private val loopback = object : Transport by LanTransport {
        // Room keys are then the bare port, which is why the tests join with host.key.toInt().
        override fun key(host: String, port: Int) = "$port"
    }
    private val local = InetAddress.getByName("127.0.0.1")
    private val rooms = ArrayList<Room>()

    /**
     * The owner's captureState gives state, which seats a player; snapshot gives now at frame,
     * which a watcher starts from, so the two can be told apart.
     */
    private class Heard(val state: ByteArray = "the game".toByteArray(), val now: String = "the game now") : RoomListener {
        @Volatile var frame = 100
        val desyncs = CopyOnWriteArrayList<Int>()
        val remote = CopyOnWriteArrayList<Triple<Int, Int, List<Int>>>()
        val seatings = CopyOnWriteArrayList<Pair<ByteArray?, Int>>()
        val chat = CopyOnWriteArrayList<ChatLine>()
        override fun onRemote(player: Int, start: Int, masks: IntArray) { remote += Triple(player, start, masks.toList()) }
        override fun onDesync(frame: Int) { desyncs += frame }
        override fun onSeating(epoch: Int, activeMask: Int, state: ByteArray?, startFrame: Int) { seatings += state to startFrame }
        override fun onChat(line: ChatLine) { chat += line }
        override fun snapshot() = frame to now.toByteArray()
        override fun captureState() = state
        override fun onClosed(reason: String) {}
    }

    private fun host() = Room.host("Ann", "kof98", "The King", 42L, 7L, 2, transport = loopback).also { rooms += it }
    private fun join(port: Int, name: String, rom: Long = 42L) =
        Room.join(local, port, name, "kof98", rom, 7L, deviceId = name).also { rooms += it }

    private fun waitFor(what: String, test: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!test()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    @After fun closeAll() = rooms.forEach { it.close() }

    @Test fun playersTradeInputsAndTheWatcherFollows() {
        val host = host()
        val ann = Heard().also { host.start(it) }
        val player = join(host.key.toInt(), "Bob")
        val bob = Heard().also { player.start(it) }
        // The player starts from the state the owner captured, at the owner's frame.
        waitFor("the seating") { bob.seatings.isNotEmpty() }
        assertArrayEquals("the game".toByteArray(), bob.seatings.last().first)
        assertEquals(100, bob.seatings.last().second)
        // With the owner on seat 0, the first joiner is seated at 1.
        assertEquals(1, player.localPlayer)
        // The owner's entry carries the address the player reaches it at.
        assertEquals(listOf("Ann" to "127.0.0.1"), player.members.map { it.name to it.host })

        host.sampleUpTo(100) { 0x11 }
        player.sampleUpTo(100) { 0x22 }
        waitFor("the owner's inputs") { bob.remote.any { it.first == 0 } }
        waitFor("the player's inputs") { ann.remote.any { it.first == 1 } }
        // Each side sampled up to frame 100, and its peer hears that as one batch starting at 100
        // with two masks.
        assertEquals(Triple(0, 100, listOf(0x11, 0x11)), bob.remote.first { it.first == 0 })
        assertEquals(Triple(1, 100, listOf(0x22, 0x22)), ann.remote.first { it.first == 1 })

        // A third phone finds both seats taken: it watches from a snapshot, then gets every seat's inputs.
        val watcher = join(host.key.toInt(), "Cid")
        val cid = Heard().also { watcher.start(it) }
        waitFor("the snapshot") { cid.seatings.isNotEmpty() }
        assertTrue(watcher.watching)
        // A watcher starts from snapshot's now bytes, not from the captured state a player gets.
        assertArrayEquals("the game now".toByteArray(), cid.seatings.last().first)
        waitFor("the relayed inputs") { cid.remote.size == 2 }
        assertEquals(setOf(Triple(0, 100, listOf(0x11, 0x11)), Triple(1, 100, listOf(0x22, 0x22))), cid.remote.toSet())

        player.sendPause(true)
        waitFor("the pause") { host.partnerPaused }

        assertTrue(host.loadForEveryone("the game".toByteArray()))
        waitFor("the load") { bob.seatings.size == 2 }
    }

    @Test fun playersWithOtherStatesAtASumFrameAreOutOfStep() {
        // Both players play to the first sum frame; the player's game there is [theirs].
        fun desyncs(theirs: String): List<Int> {
            val host = host()
            val ann = Heard().also { host.start(it) }
            val player = join(host.key.toInt(), "Bob")
            val bob = Heard(now = theirs).also { player.start(it) }
            waitFor("the seating") { bob.seatings.isNotEmpty() }
            // Both listeners' frame moves with the sampling, so snapshot always names the frame
            // just sampled; only the now bytes differ between the players.
            for (f in 100..100 + Room.SUM_EVERY) {
                ann.frame = f; bob.frame = f
                host.sampleUpTo(f) { 0 }
                player.sampleUpTo(f) { 0 }
            }
            // The player's inputs past the sum frame came with its sum.
            waitFor("the player's inputs") { ann.remote.filter { it.first == 1 }.sumOf { it.third.size } >= Room.SUM_EVERY + 2 }
            // Leaves time for a desync that follows the inputs to arrive before the list is read.
            Thread.sleep(200)
            return ann.desyncs
        }
        // Differing game bytes give one desync, at the sum frame; equal bytes give none.
        assertEquals(listOf(100 + Room.SUM_EVERY), desyncs("another game"))
        assertEquals(emptyList<Int>(), desyncs("the game now"))
    }

    @Test fun joinsAreRefusedOrSentToTheOwner() {
        val host = host()
        host.start(Heard())
        try {
            join(host.key.toInt(), "Bob", rom = 43L)
            fail("a different ROM joined")
        } catch (e: Refused) {
            // The refusal carries a message for the player naming the game set.
            assertEquals("Your ROM of kof98 isn't the same as the host's", e.message)
        }
        val player = join(host.key.toInt(), "Bob")
        player.start(Heard())
        // The player listens too, and answers a joiner with the owner's address.
        val port = (host.key.toInt() until host.key.toInt() + TCP_PORTS).first { it != host.key.toInt() && runCatching { probe(local, it) }.isSuccess }
        try {
            join(port, "Cid")
            fail("a member took a joiner")
        } catch (e: Redirected) {
            // The redirect names the owner's address and port, not the member's.
            assertEquals(Address("127.0.0.1", host.key.toInt()), e.at)
        }
    }

    @Test fun theOwnerHandsTheRoomToThePlayer() {
        val host = host()
        host.start(Heard())
        val player = join(host.key.toInt(), "Bob")
        val bob = Heard().also { player.start(it) }
        waitFor("the seating") { bob.seatings.isNotEmpty() }
        val watcher = join(host.key.toInt(), "Cid")
        val cid = Heard().also { watcher.start(it) }
        waitFor("the snapshot") { cid.seatings.isNotEmpty() }
        val watched = cid.seatings.size
        host.close()
        // Closing the owner hands ownership to the remaining player, which happens on another
        // thread, so the test waits for isOwner.
        waitFor("the takeover") { player.isOwner }
        // The new owner keeps its seat and starts a new seating from its own game.
        waitFor("the new seating") { bob.seatings.size == 2 }
        assertEquals(1, player.localPlayer)
        // The watcher comes back to the new owner and watches on from a new snapshot.
        waitFor("the watcher's return") { watcher.members.map { it.name } == listOf("Bob") && cid.seatings.size > watched }
        assertEquals(listOf("Cid"), player.members.map { it.name })
    }

    @Test fun chatIsCleanedAndPassedOn() {
        val host = host()
        val ann = Heard().also { host.start(it) }
        val player = join(host.key.toInt(), "Bob")
        val bob = Heard().also { player.start(it) }
        assertNull(Room.cleanChat(" \n\t "))
        assertTrue(player.say("  good    game\u0007 "))
        waitFor("the line") { ann.chat.isNotEmpty() }
        // Runs of spaces collapse to one, and the bell character and outer spaces are gone, as the
        // expected text shows.
        assertEquals("good game", ann.chat.single().text)
        assertEquals("Bob", ann.chat.single().name)
        host.say("GG", quick = true)
        waitFor("the answer") { bob.chat.isNotEmpty() }
        // at is zeroed before comparing because the timestamp varies; quick = true shows in the
        // second field.
        assertEquals(ChatLine("GG", true, 0, "Ann"), bob.chat.single().copy(at = 0))
    }
}
