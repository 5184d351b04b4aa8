package com.taldebex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.swordfish.libretrodroid.LibretroDroid
import com.taldebex.core.Key
import com.taldebex.core.net.LanTransport
import com.taldebex.core.net.Room
import com.taldebex.core.net.Transport
import com.taldebex.core.gameById
import com.taldebex.core.online.ReportReason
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Game screens joined over a room on 127.0.0.1 (LAN, or online through the backend stand-in), in
 * one JVM. The emulator's statics are one per
 * process, as on a phone, so each screen runs in a class loader of its own (the app's classes
 * loaded again from the same bytes): a phone each, talking only over loopback sockets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class NetplayTest {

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
                !name.startsWith(NetplayTest::class.java.name)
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
        val until = System.currentTimeMillis() + 20_000
        while (!test()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            run(32)
        }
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
        placeSet("neogeo"); placeSet("sengoku3")
        val ann = phone()
        val port = ann("host") as Int
        run(200)
        val bob = phone()
        bob("join:$port:Bob")
        waitFor("both seated") { ann("seated") == true && bob("seated") == true }
        return ann to bob
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun twoScreensPlayInStepAndChat() {
        val (ann, bob) = twoScreens()
        assertEquals("You're player 2!", bob("announced"))
        // Both press on their pads; each one's inputs move its own mark on both machines.
        ann("dir:6")
        bob("dir:2")
        run(400)
        ann("dir:5")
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
        // What each screen shows: Ann's room screen over the game, Bob's game with the chat bubbles.
        ann("room")
        run(100)
        ann("png:ann"); bob("png:bob")
    }

    @Test fun anOnlineRoomPlaysWithChatAndVoice() {
        OnlineStandIn.url
        try {
            placeSet("neogeo"); placeSet("sengoku3")
            val ann = phone()
            val code = ann("onlineHost") as String
            run(200)
            // Bob is another account on another phone: nothing of Ann's session is left for his app.
            context.getSharedPreferences("online", 0).edit().clear().commit()
            val bob = phone()
            bob("onlineJoin:$code:Bob")
            waitFor("both seated") { ann("seated") == true && bob("seated") == true }
            ann("dir:6"); bob("dir:2")
            run(300)
            val (sa, sb) = statesAt(netFrame(ann("net") as ByteArray) + 20, ann, bob)
            assertArrayEquals("the two machines at one frame", sa, sb)
            // The mics are open by default, so both send voice over the room's transport.
            assertEquals(true, ann("voice"))
            assertEquals(true, bob("voice"))
            bob("say:shit happens")
            waitFor("Bob's line on Ann's screen") { (ann("chat") as List<*>).isNotEmpty() }
            assertEquals(listOf("Bob: **** happens"), ann("chat"))
            // From Bob's line, Ann asks him to be friends: the server knows him by his account.
            ann("addFriend")
            waitFor("the friend request") { ann("announced") == "Friend request sent to Bob" }
            // Her report of the line carries it as Bob wrote it, though her screen shows it masked.
            val reports = OnlineStandIn.backend!!.reports
            ann("report")
            waitFor("the report") { ann("announced") == "Thanks: the report is sent" }
            assertEquals("\"shit happens\"", synchronized(reports) { reports.last()["said"].toString() })
        } finally {
            screens.forEach { it("close") }
            screens.clear()
        }
    }

    /**
     * SF3 holds a seat for 18 s after it goes out (its seat bytes read out all along here): the
     * owner's game keeps the clock, so a phone that joins once the game has run longer than that
     * plays at once, and one that joins sooner watches.
     */
    @Test fun anSf3SeatOutPastItsHoldSeatsAJoinerAtOnce() {
        placeSet("sfiii3n")
        fun watchesAfter(gameMs: Long): Boolean {
            val ann = phone().apply { this("game:sfiii3:sfiii3n") }
            val port = ann("host") as Int
            waitFor("Ann's room") { ann("seated") == true }
            ann("play")
            while ((ann("gameMs") as Long) < gameMs) run(160)
            val bob = phone().apply { this("game:sfiii3:sfiii3n") }
            bob("join:$port:Bob")
            waitFor("Bob in") { bob("seated") == true }
            return (bob("watching") as Boolean).also { ann("close"); bob("close") }
        }
        assertFalse(watchesAfter(18_500))
        assertTrue(watchesAfter(1_000))
    }

    @Test fun aWatcherJoinsLateFromTheSnapshotAndFollows() {
        val (ann, bob) = twoScreens()
        ann("dir:4")
        run(500)
        val cid = phone()
        cid("join:${ann("port")}:Cid")
        waitFor("the watcher's snapshot") { cid("seated") == true }
        assertEquals(true, cid("watching"))
        assertEquals("You're watching. Press COIN or START to play", cid("announced"))
        bob("dir:8")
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
 * "press:KEY:down", "dir:numpad", "say:text", and readings of its state. Loaded once per phone (see [NetplayTest]).
 */
class NetplayScreen : (String) -> Any? {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var controller: ActivityController<GameActivity>? = null
    private val screen: GameActivity get() = controller!!.get()
    private var room: Room? = null
    private var game = "sengoku3"
    private var set = "sengoku3"

    // LAN sockets, but not LanTransport itself, so the host sends no beacons; the key is the port.
    private val loopback = object : Transport by LanTransport {
        override fun key(host: String, port: Int) = "$port"
    }

    private fun open(r: Room) {
        room = r
        Netplay.room = r
        controller = Robolectric.buildActivity(
            GameActivity::class.java,
            Intent(context, GameActivity::class.java).putExtra("game", game).putExtra("set", set).putExtra("netplay", true),
        ).setup()
    }

    override fun invoke(command: String): Any? {
        val parts = command.split(":")
        return when (parts[0]) {
            "game" -> { game = parts[1]; set = parts[2] }
            "host" -> Room.host("Ann", set, gameById(game)!!.title, 42L, 7L, 2, deviceId = "ann", transport = loopback)
                .also { open(it) }.key.toInt()
            "join" -> open(Room.join(InetAddress.getByName("127.0.0.1"), parts[1].toInt(), parts[2], set, 42L, 7L, deviceId = parts[2]))
            "onlineHost" -> Online.rooms(context).host("Ann", "sengoku3", "Sengoku 3", 42L, 7L, 2, device = "ann")
                .also { Netplay.online = it; open(it.room) }.code
            "onlineJoin" -> Online.rooms(context).let { rooms ->
                rooms.join(rooms.find(parts[1]), parts[2], "sengoku3", 42L, 7L, device = parts[2]).also { Netplay.online = it; open(it.room) }
            }.code
            "voice" -> Netplay.online?.transport?.voice
            "addFriend" -> screen.addFriendOf(screen.chatLines.last { !it.mine })
            "report" -> screen.reportChatter(screen.chatLines.last { !it.mine }, ReportReason.CHAT)
            "play" -> screen.closeDialog()
            "gameMs" -> screen.gameMs()
            "port" -> room!!.key.toInt()
            "press" -> screen.pad.press(Key.valueOf(parts[1]), parts[2].toBoolean())
            "dir" -> screen.pad.setDir(parts[1].toInt())
            "room" -> { screen.updateRoomUi(); screen.show(GameDialog.Room()) }
            "png" -> {
                val root = screen.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                File("target/screenshots/netplay-${parts[1]}.png").apply { parentFile?.mkdirs() }
                    .outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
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
