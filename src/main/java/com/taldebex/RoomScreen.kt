/*
 * Draws a multiplayer room over the running game from state held on a GameActivity. RoomScreen
 * renders a RoomUi snapshot as seats, watchers, switches and buttons, and hands each action back
 * to the activity. Network work (open or lock, the connection report, loading a save for everyone)
 * runs on the activity's lifecycleScope with the IO dispatcher, then returns to the main thread to
 * announce the outcome or refresh the snapshot. LoadForEveryoneDialog is the owner's confirm
 * before a saved game goes to every player. RoomOverlay is the always-on layer with the room chip,
 * mic, chat button, bubbles and chat panel.
 */
package com.taldebex

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The room screen ([GameDialog.Room]): the key or code, the players by seat with the free seats,
 * the watchers in queue order, the ping, and for online rooms open/lock, the voice rules, the ways
 * to the others and the friends to invite. [first] is the owner's waiting room.
 */
@Composable
fun RoomScreen(a: GameActivity, first: Boolean) {
    // Without a RoomUi snapshot nothing is drawn.
    val ui = a.roomUi ?: return
    // Kept only while the screen is composed, so a connection report is gone once the dialog
    // closes.
    var report by remember { mutableStateOf<String?>(null) }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(enabled = false) {},
        contentAlignment = Alignment.Center,
    ) {
        Panel(Modifier.widthIn(max = 520.dp).padding(16.dp)) {
            // Scrolls, so a room with many watchers and friends still fits the panel.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The waiting room title wins over the online one.
                Kicker(if (first) "Waiting for players" else if (ui.online) "Online room" else "Room")
                // An empty key shows "Nearby room" instead.
                Text(
                    ui.key.ifEmpty { "Nearby room" }, color = Palette.text, fontSize = 24.sp,
                    fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic,
                )
                if (first) RoomNote(if (ui.online) "Nobody's here yet. Friends join with this code." else "Nobody's here yet. Players nearby join with this key.")
                ui.pingMs?.let { RoomNote("Ping $it ms") }
                Spacer(Modifier.height(12.dp))
                RoomHeading("Players")
                // Walks every seat, filled or not, with one-based labels. Example: maxPlayers 2
                // and one player at seat 1 gives "P1 Free seat" then "P2" with that player.
                for (seat in 0 until ui.maxPlayers) {
                    val p = ui.players.firstOrNull { it.seat == seat }
                    if (p == null) RoomRow("P${seat + 1}", "Free seat", muted = true)
                    else PersonRow(a, ui, "P${seat + 1}", p)
                }
                if (ui.watchers.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    RoomHeading("Watching")
                    // Watchers are numbered from 1 in the order the list holds them.
                    ui.watchers.forEachIndexed { i, p -> PersonRow(a, ui, "${i + 1}.", p) }
                }
                // Shown only to someone who is watching while a seat is free.
                if (ui.watching && ui.freeSeats > 0) RoomNote("A seat is free: press COIN or START to play.")
                if (ui.canOpen) {
                    // A null open state reads as off.
                    RoomSwitch("Listed in open rooms", ui.open == true) { open ->
                        val online = a.room?.internet ?: return@RoomSwitch
                        a.lifecycleScope.launch {
                            val done = withContext(Dispatchers.IO) { setRoomOpen(online, open) }
                            // A failure is announced with its message, or a fixed text when it has
                            // none.
                            done.exceptionOrNull()?.let { a.announce(it.message ?: "Couldn't change the room") }
                            // Refreshed after success or failure alike, so the switch, which holds
                            // no state of its own, shows what the room really is.
                            a.updateRoomUi()
                        }
                    }
                }
                if (ui.voiceHost) {
                    RoomSwitch("Watchers hear the voices", ui.watchersListen) { listen ->
                        a.letWatchersListen(listen)
                    }
                }
                if (ui.online) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Connection", {
                        // The report is built on IO and kept in report until the screen goes away.
                        a.lifecycleScope.launch { report = withContext(Dispatchers.IO) { a.connectionReport() } }
                    }, compact = true)
                    report?.let { RoomNote(it) }
                }
                if (ui.friends.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    RoomHeading("Invite friends")
                    ui.friends.forEach { f ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            ProfileIcon(f.icon, 28.dp)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(f.name, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(f.status, color = Palette.muted, fontSize = 12.sp)
                            }
                            // After inviting, the button reads "Invited" and is disabled.
                            GhostButton(if (f.invited) "Invited" else "Invite", { a.invite(f) }, enabled = !f.invited, compact = true)
                        }
                    }
                }
                val room = a.room
                // Offered only to the owner, outside the waiting room, and only when a save file
                // exists.
                if (room != null && room.isOwner && !first && a.stateFile.isFile) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Load saved game for everyone", { a.dialog = GameDialog.LoadForEveryone }, compact = true)
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoldButton(if (first) "Play meanwhile" else "Back to the game", { a.closeDialog() })
                    // Leaves the room if there is one, then closes the dialog and announces the
                    // leave in either case.
                    GhostButton(if (room?.isOwner == true) "Close room" else "Leave room", {
                        room?.let { a.leaveRoom(it) }
                        a.closeDialog()
                        a.announce("You left the room")
                    }, danger = true)
                }
            }
        }
    }
}

@Composable
private fun PersonRow(a: GameActivity, ui: RoomUi, label: String, p: RoomPerson) {
    // Tags are appended in a fixed order: a player who is you and host reads as "name · you ·
    // host".
    val tags = listOfNotNull("you".takeIf { p.you }, "host".takeIf { p.host }, "away".takeIf { p.away }, "voice off".takeIf { p.voiceMuted })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { RoomRow(label, p.name + tags.joinToString("") { " · $it" }) }
        // The mute button appears only for the voice host, never on their own row, and not for a
        // negative id.
        if (ui.voiceHost && !p.you && p.id >= 0) {
            GhostButton(if (p.voiceMuted) "Unmute" else "Mute", { a.muteVoice(p) }, compact = true)
        }
    }
}

@Composable
private fun RoomRow(label: String, text: String, muted: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 36 dp label column keeps the names lined up.
        Text(label, color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(36.dp))
        Text(text, color = if (muted) Palette.muted else Palette.text, fontSize = 15.sp, fontStyle = if (muted) FontStyle.Italic else FontStyle.Normal)
    }
}

@Composable
private fun RoomHeading(text: String) {
    Text(text.uppercase(), color = Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
}

@Composable
private fun RoomNote(text: String) {
    Text(text, color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun RoomSwitch(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The switch holds no state; its position is whatever the caller passes in.
        Switch(on, onChange)
    }
}

/** The owner's confirm before loading the saved game for every player ([GameDialog.LoadForEveryone]). */
@Composable
fun LoadForEveryoneDialog(a: GameActivity) {
    ArcadeDialog(
        "Load for everyone?",
        "Everyone in the room goes back to the game you saved. Where you are now is lost for all.",
        onDismiss = { a.closeDialog() },
        primary = "Load" to {
            // The dialog is closed first, so it is gone while the load runs.
            a.closeDialog()
            val room = a.room
            // The room is read once; without one nothing happens after the dialog closes.
            if (room != null) a.lifecycleScope.launch {
                // The ?.let chain gives null when there are no saved bytes, and otherwise the yes
                // or no from asking the room.
                val loaded = withContext(Dispatchers.IO) { LoadForEveryoneBytes(a)()?.let { LoadForEveryoneAsked(room, it)() } }
                a.announce(when (loaded) {
                    null -> "Nothing saved yet"
                    true -> "Everyone is back at your saved game"
                    false -> "That saved game doesn't fit this room"
                })
            }
        },
        secondary = "Cancel" to { a.closeDialog() },
    )
}

/** What a room lays over the game: the room chip, the mic and who talks, the chat button, bubbles and panel. */
@Composable
fun RoomOverlay(a: GameActivity) {
    val room = a.room
    val online = room?.internet
    Box(Modifier.fillMaxSize()) {
        // Placed 56 dp below the top. Bubbles show only when they are turned on and the chat panel
        // is closed, and muted names are left out.
        Column(Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 56.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SpeakingChips(a.speaking)
            if (a.look.chatBubbles && !a.chatOpen) ChatBubbles(a.chatLines.filter { it.name !in a.chatMuted })
        }
        Row(
            Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (room != null) {
                // A ping of 42 makes the chip read "ROOM · 42 ms"; with no ping it reads "ROOM".
                val ping = a.roomUi?.pingMs?.let { " · $it ms" } ?: ""
                Text(
                    "ROOM$ping", color = Palette.text, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.55f))
                        .clickable { a.updateRoomUi(); a.show(GameDialog.Room()) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                )
            }
            // The mic button appears only for an online room.
            if (online != null) {
                MicButton(
                    on = a.look.micOpen, talking = false, pushToTalk = false,
                    onToggle = {
                        if (!a.look.micOpen && a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                        }
                        a.changeLook { micOpen = !micOpen }
                    },
                    onTalk = { AndroidRtc.get(a).talking(it) },
                )
            }
            // Opening the chat clears the unread count.
            ChatButton(a.chatUnread, onClick = { a.chatOpen = true; a.chatUnread = 0 })
        }
        if (a.chatOpen) {
            // Reporting, adding a friend and blocking are offered only for an online room; offline
            // the two callbacks are null and canReport is false.
            ChatPanel(
                lines = a.chatLines,
                muted = a.chatMuted,
                canReport = online != null,
                onSay = { text, quick -> a.say(text, quick) },
                onMute = { line, mute -> a.muteChatter(line.name, mute) },
                onReport = { line, reason -> a.reportChatter(line, reason) },
                onClose = { a.chatOpen = false },
                onAddFriend = if (online == null) null else { line -> a.addFriendOf(line) },
                onBlock = if (online == null) null else { line -> a.blockChatter(line) },
            )
        }
    }
}
