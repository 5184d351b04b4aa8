/*
 * Runs two phones through OnlineRooms under Robolectric: one hosts a room on the in-memory
 * Backend, the other finds it by code, joins over WebRtcTransport and the two trade inputs. A
 * second test drives RelayServers with a fake clock and a fetch stalled on its background thread,
 * to check that get keeps answering from its cache while a refresh is under way.
 */
package com.taldebex.core.online

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.taldebex.AndroidRtc
import com.taldebex.core.net.ChatLine
import com.taldebex.core.net.RoomListener
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Two players meet online: the backend stand-in on 127.0.0.1 for the rooms and the signaling, and
 * WebRtcTransport over AndroidRtc (on the org.webrtc stand-in) for the game.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineRoomsTest {
    private val backend = Backend().start()
    private val rooms = ArrayList<OnlineRoom>()

    private class Heard : RoomListener {
        val remote = CopyOnWriteArrayList<Triple<Int, Int, List<Int>>>()
        val seatings = CopyOnWriteArrayList<Pair<ByteArray?, Int>>()
        override fun onRemote(player: Int, start: Int, masks: IntArray) { remote += Triple(player, start, masks.toList()) }
        override fun onDesync(frame: Int) {}
        override fun onSeating(epoch: Int, activeMask: Int, state: ByteArray?, startFrame: Int) { seatings += state to startFrame }
        override fun onChat(line: ChatLine) {}
        override fun snapshot() = 100 to "the game now".toByteArray()
        override fun captureState() = "the game".toByteArray()
        override fun onClosed(reason: String) {}
    }

    /** One phone: its own account, wired as Online.rooms wires it. */
    private fun phone(): Pair<Supabase, OnlineRooms> {
        val supa = Supabase(backend.url, "test-key", MemoryStore())
        val context = ApplicationProvider.getApplicationContext<Context>()
        // iceServers fetches the relay servers once when a room is made, then hands the room a
        // reference to get, so later calls reuse the same RelayServers.
        return supa to OnlineRooms(
            server = SupabaseRooms(supa),
            rtc = AndroidRtc.get(context),
            signaling = { code, me -> RealtimeSignaling(supa, code, me) },
            iceServers = { code -> RelayServers(supa, code).let { svc -> svc.get(); svc::get } },
        )
    }

    private fun waitFor(what: String, test: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!test()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @After fun closeAll() {
        rooms.forEach { it.close() }
        backend.stop()
    }

    @Test fun aSecondPlayerFindsTheRoomByItsCodeJoinsAndTheyTradeInputs() {
        val (annAccount, annPhone) = phone()
        val host = annPhone.host("Ann", "kof98", "The King", 42L, 7L, 2, build = "0.1", device = "ann").also { rooms += it }
        val ann = Heard().also { host.room.start(it) }

        val (_, bobPhone) = phone()
        // The code is looked up in lower case and still found.
        val info = bobPhone.find(host.code.lowercase())
        assertEquals(annAccount.userId, info.owner)
        assertEquals(1, info.memberCount)
        val guest = bobPhone.join(info, "Bob", "kof98", 42L, 7L, build = "0.1", device = "bob").also { rooms += it }
        val bob = Heard().also { guest.room.start(it) }
        waitFor("the seating") { bob.seatings.isNotEmpty() }
        assertEquals(1, guest.room.localPlayer)
        assertEquals(2, bobPhone.find(host.code).memberCount)

        host.room.sampleUpTo(100) { 0x11 }
        guest.room.sampleUpTo(100) { 0x22 }
        waitFor("the host's inputs") { bob.remote.any { it.first == 0 } }
        waitFor("the guest's inputs") { ann.remote.any { it.first == 1 } }
        assertEquals(Triple(0, 100, listOf(0x11, 0x11)), bob.remote.first { it.first == 0 })
        assertEquals(Triple(1, 100, listOf(0x22, 0x22)), ann.remote.first { it.first == 1 })
        // The host's path to the guest, keyed by the guest transport's self id, is expected to be
        // nearby.
        assertEquals("nearby", host.transport.paths()[guest.transport.self]?.kind)
    }

    @Test fun aRoomIsHandedTheCachedRelaysWhileTheirRefreshIsUnderWay() {
        val supa = Supabase(backend.url, "test-key", MemoryStore())
        // The lambda reads clock each time it runs, so moving clock ages the cached servers
        // without waiting.
        var clock = 0L
        val refreshing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The background refresh stalls inside its fetch, as on a slow network.
        val relays = RelayServers(supa, "ABC123") {
            // Only the refresh thread, named relay-servers, signals and then blocks; calls on the
            // test thread pass straight through.
            if (Thread.currentThread().name == "relay-servers") { refreshing.countDown(); release.await() }
            clock
        }
        val first = relays.get()
        // 3,600,000 ms is one hour, the ttl the Backend gives its relay credentials.
        clock = 3_600_000
        assertEquals(first, relays.get())
        // From here the refresh is known to be stalled inside its fetch.
        refreshing.await()
        try {
            // A get from another thread must still return the cached servers within 2 seconds
            // instead of waiting on the stalled refresh.
            assertEquals(first, CompletableFuture.supplyAsync { relays.get() }.get(2, TimeUnit.SECONDS))
        } finally {
            // Releasing the latch lets the stalled refresh thread finish even when the assertion
            // fails.
            release.countDown()
        }
    }
}
