package com.taldebex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.swordfish.libretrodroid.LibretroDroid
import com.taldebex.core.Key
import com.taldebex.core.net.LanTransport
import com.taldebex.core.net.Room
import com.taldebex.core.net.Transport
import com.taldebex.core.romSet
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Game screens joined over a LAN room on 127.0.0.1, in one JVM. The emulator's statics are one per
 * process, as on a phone, so each screen runs in a class loader of its own (the app's classes
 * loaded again from the same bytes): a phone each, talking only over loopback sockets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class NetplayLanTest {

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val screens = ArrayList<(String) -> Any?>()

    /** A phone: the app's classes loaded again, with a [NetplayScreen] to drive its game screen. */
    private class Phone(parent: ClassLoader) : ClassLoader(parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: if (ownCopy(name)) {
                val bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class")?.readBytes()
                    ?: throw ClassNotFoundException(name)
                defineClass(name, bytes, 0, bytes.size)
            } else super.loadClass(name, resolve)
        }

        private fun ownCopy(name: String) =
            (name.startsWith("com.taldebex.") || name.startsWith("com.swordfish.") || name.startsWith("org.webrtc.")) &&
                !name.startsWith(NetplayLanTest::class.java.name)
    }

    @Suppress("UNCHECKED_CAST")
    private fun phone(): (String) -> Any? =
        (Phone(javaClass.classLoader!!).loadClass(NetplayScreen::class.java.name).getConstructor().newInstance() as (String) -> Any?)
            .also { screens += it }

    private fun placeSet(set: String) {
        val names = runCatching { romSet(set)?.files?.map { it.name } }.getOrNull() ?: listOf("$set.bin")
        ZipOutputStream(RomStore(context).file("$set.zip").outputStream()).use { zip ->
            names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()); zip.closeEntry() }
        }
    }

    /** Runs the screens for [ms] of their time, letting the sockets work in between. */
    private fun run(ms: Int) {
        repeat(ms / 16) {
            Thread.sleep(4)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    private fun waitFor(what: String, test: () -> Boolean) {
        repeat(500) { if (test()) return; run(32) }
        fail("timed out waiting for $what")
    }

    private fun netFrame(state: ByteArray) = ByteBuffer.wrap(state, 0, 4).int

    /** Each screen's machine as it stood at net [frame], seen frame by frame as they run. */
    private fun statesAt(frame: Int, vararg phones: (String) -> Any?): List<ByteArray> {
        val seen = arrayOfNulls<ByteArray>(phones.size)
        repeat(3000) {
            phones.forEachIndexed { i, p ->
                val state = p("net") as ByteArray
                if (seen[i] == null && state.size > 4 && netFrame(state) == frame) seen[i] = state
            }
            if (seen.all { it != null }) return seen.map { it!! }
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8))
        }
        fail("frame $frame not reached on every screen")
        error("")
    }

    @After fun closeAll() = screens.forEach { it("close") }

    private fun twoScreens(): Pair<(String) -> Any?, (String) -> Any?> {
        System.setProperty("SUPABASE_URL", "http://127.0.0.1:9")
        placeSet("neogeo"); placeSet("sengoku3")
        val ann = phone()
        val port = ann("host") as Int
        run(200)
        val bob = phone()
        bob("join:$port:Bob")
        waitFor("both seated") { ann("seated") == true && bob("seated") == true }
        return ann to bob
    }

    @Test fun twoScreensPlayInStepAndChat() {
        val (ann, bob) = twoScreens()
        assertEquals("You're player 2!", bob("announced"))
        // Both press on their pads; each one's inputs move its own mark on both machines.
        ann("press:RIGHT:true")
        bob("press:DOWN:true")
        run(400)
        ann("press:RIGHT:false")
        bob("press:A:true")
        run(200)
        val (sa, sb) = statesAt(netFrame(ann("net") as ByteArray) + 30, ann, bob)
        assertArrayEquals("the two machines at one frame", sa, sb)
        // Ann's mark moved right, Bob's down: the inputs of both sides are in the one state.
        val ram = sa.copyOfRange(4, sa.size)
        fun short(at: Int) = (ram[at].toInt() and 0xFF shl 8) or (ram[at + 1].toInt() and 0xFF)
        assertTrue("seat 1 moved right", short(0x40) > 64)
        assertTrue("seat 2 moved down", short(0x50 + 2) > 160)

        // A line from Bob shows on Ann's screen through her filter; Ann's own line comes back to Bob.
        bob("say:gg you fucking legend")
        waitFor("Bob's line on Ann's screen") { (ann("chat") as List<*>).isNotEmpty() }
        assertEquals(listOf("Bob: gg you ******* legend"), ann("chat"))
        assertEquals(1, ann("unread"))
        ann("say:Rematch?")
        waitFor("Ann's line on Bob's screen") { (bob("chat") as List<*>).size == 2 }
        assertEquals(listOf("You: gg you fucking legend", "Ann: Rematch?"), bob("chat"))
    }

    @Test fun aWatcherJoinsLateFromTheSnapshotAndFollows() {
        val (ann, bob) = twoScreens()
        ann("press:LEFT:true")
        run(500)
        val cid = phone()
        cid("join:${ann("port")}:Cid")
        waitFor("the watcher's snapshot") { cid("seated") == true }
        assertEquals(true, cid("watching"))
        assertEquals("You're watching. Press COIN or START to play", cid("announced"))
        bob("press:UP:true")
        run(300)
        val (sa, sc) = statesAt(netFrame(ann("net") as ByteArray) + 20, ann, cid)
        assertArrayEquals("the watcher's machine at one frame", sa, sc)
        // Bob leaves: his seat frees up, and the watcher's START takes it.
        bob("close")
        waitFor("Bob gone") { ann("people") == 2 }
        cid("press:START:true")
        waitFor("the watcher seated") { cid("watching") == false }
        assertFalse(cid("watching") as Boolean)
    }
}

/**
 * One phone's game screen in a netplay room, driven by commands: "host", "join:port:name",
 * "press:KEY:down", "say:text", and readings of its state. Loaded once per phone (see [NetplayLanTest]).
 */
class NetplayScreen : (String) -> Any? {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var controller: ActivityController<GameActivity>? = null
    private val screen: GameActivity get() = controller!!.get()
    private var room: Room? = null

    // LAN sockets, but not LanTransport itself, so the host sends no beacons; the key is the port.
    private val loopback = object : Transport by LanTransport {
        override fun key(host: String, port: Int) = "$port"
    }

    private fun open(r: Room) {
        room = r
        Netplay.room = r
        controller = Robolectric.buildActivity(
            GameActivity::class.java,
            Intent(context, GameActivity::class.java).putExtra("game", "sengoku3").putExtra("set", "sengoku3").putExtra("netplay", true),
        ).setup()
    }

    override fun invoke(command: String): Any? {
        val parts = command.split(":")
        return when (parts[0]) {
            "host" -> Room.host("Ann", "sengoku3", "Sengoku 3", 42L, 7L, 2, deviceId = "ann", transport = loopback)
                .also { open(it) }.key.toInt()
            "join" -> open(Room.join(InetAddress.getByName("127.0.0.1"), parts[1].toInt(), parts[2], "sengoku3", 42L, 7L, deviceId = parts[2]))
            "port" -> room!!.key.toInt()
            "press" -> screen.pad.press(Key.valueOf(parts[1]), parts[2].toBoolean())
            "say" -> screen.say(command.substringAfter(":"), false)
            "net" -> LibretroDroid.getNetState()
            "seated" -> screen.netStarted && !screen.seating
            "watching" -> screen.room?.watching
            "announced" -> screen.announcement?.text
            "people" -> screen.roomUi?.people?.size
            "unread" -> screen.chatUnread
            "chat" -> screen.chatLines.map { "${if (it.mine) "You" else it.name}: ${it.text}" }
            "close" -> controller?.let { c -> (c.get() as Activity).finish(); c.pause().stop().destroy(); controller = null }
            else -> error("no command $command")
        }
    }
}
