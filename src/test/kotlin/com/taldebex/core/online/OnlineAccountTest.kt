package com.taldebex.core.online

import backend.Backend
import com.taldebex.core.net.RtcFactory
import com.taldebex.core.net.RtcPeer
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account and room calls of core.online against the backend stand-in on 127.0.0.1. */
class OnlineAccountTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, stopped in
     * stop().
     */
    private val backend = Backend().start()

    @After fun stop() = backend.stop()

    @Test fun firstSignInCreatesTheAccountAndASavedProfileGetsAFriendCode() {
        val phone = MemoryStore()
        val supa = Supabase(backend.url, "test-key", phone)
        assertFalse(supa.signedIn)
        val account = Account(supa, phone)
        val first = account.sync("Player 1234")
        assertTrue(supa.signedIn)
        assertEquals(Profile("Player 1234", first.icon, first.friendCode, pending = false, savedFor = supa.userId), first)
        assertEquals(8, first.friendCode!!.length)

        // An edit goes out on the next sync and keeps the code; the saved session is the same account.
        account.edit("  Ann  ", 3)
        // A new Account and client over the same store pick up the pending edit and the saved
        // session, and the name passed to sync is not used.
        val again = Account(Supabase(backend.url, "test-key", phone), phone).sync("Player 1")
        assertEquals(Profile("Ann", 3, first.friendCode, pending = false, savedFor = supa.userId), again)

        // Without a local profile, the saved one is read back from the server.
        val wiped = MemoryStore().apply { put("online.session", phone.get("online.session")) }
        assertEquals(again, Account(Supabase(backend.url, "test-key", wiped), wiped).sync("Player 2"))
    }

    @Test fun aFullRoomRefusesTheNextJoinerWithAMessageAPlayerCanRead() {
        val code = SupabaseRooms(client()).create("kof98", 42L, 7L, 2, open = false)
        SupabaseRooms(client()).join(code)
        val unused = object : RtcFactory {
            override fun peer(ice: List<com.taldebex.core.net.IceServer>, events: RtcPeer.Events) = error("not reached")
        }
        // The RTC factory and signaling throw if used, so the refusal must come before any
        // connection is made.
        val third = OnlineRooms(SupabaseRooms(client()), unused, { _, _ -> error("not reached") }, { { emptyList() } })
        val info = third.find(code)
        assertEquals(2, info.memberCount)
        val e = assertThrows(OnlineError.Refused::class.java) { third.join(info, "Cid", "kof98", 42L, 7L) }
        assertEquals("Room ${OnlineRooms.pretty(code)} is full: 2 of 2 players are in.", explainOnline(e))
        assertEquals(2, third.find(code).memberCount)
    }

    private fun client() = MemoryStore().let { Supabase(backend.url, "test-key", it) }
}

/** The phone's key-value store, in memory. */
class MemoryStore : KeyValue {
    private val map = ConcurrentHashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String?) {
        // ConcurrentHashMap holds no null values, so a null put removes the key instead.
        if (value == null) map.remove(key) else map[key] = value
    }
}
