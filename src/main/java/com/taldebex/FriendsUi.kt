/*
 * Draws the Friends page from a FriendsUi snapshot plus a busy flag that disables most action
 * buttons. FriendsPage owns the typed friend code in remembered state and stacks InviteCards,
 * FriendsSection and the blocked list. FriendsSection draws one FriendRow per friend, with the
 * status line from friendStatus, then the add field and the player's own code. Every action is
 * reported through callbacks rather than done here. restartFriendsPage casts untyped callbacks
 * back to their types and opens the same page with the note replaced and no join, block or blocked
 * list.
 */
package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.gameForSet
import com.taldebex.core.online.Blocked
import com.taldebex.core.online.Friend
import com.taldebex.core.online.Invite
import com.taldebex.core.online.prettyFriendCode

/** What the Friends page shows: my code, the friends list, pending invites and a note. */
data class FriendsUi(
    val myCode: String? = null,
    val friends: List<Friend> = emptyList(),
    val invites: List<Invite> = emptyList(),
    val note: String? = null,
)

/**
 * Checks run in order, so a pending request shows its request text even when that player is
 * online, and an offline friend reads Offline even if playing is set. Example: an online FRIEND
 * whose playing set is unknown to gameForSet and who has a room reads "Playing" plus the raw set
 * id plus "online".
 */
fun friendStatus(f: Friend): String = when {
    f.status == Friend.Status.INCOMING -> "Wants to be friends"
    f.status == Friend.Status.OUTGOING -> "Asked: waiting for them"
    !f.online -> "Offline"
    f.playing != null -> {
        val title = gameForSet(f.playing!!)?.fullTitle ?: f.playing!!
        if (f.room != null) "Playing $title online" else "Playing $title"
    }
    else -> "Online"
}

/**
 * Holds no text state of its own: the field shows friendCode and every edit goes to onFriendCode,
 * so the caller owns the text and clears it.
 */
@Composable
fun FriendsSection(
    ui: FriendsUi,
    busy: Boolean,
    friendCode: String,
    onFriendCode: (String) -> Unit,
    onAdd: () -> Unit,
    onShareCode: () -> Unit,
    onAnswer: (Friend, Boolean) -> Unit,
    onJoin: (Friend) -> Unit,
    onRemove: (Friend) -> Unit,
    onBlock: (Friend) -> Unit,
) {
    SectionLabel("Friends")
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ui.friends.forEach { f ->
            FriendRow(f, busy, onAnswer, onJoin, onRemove, onBlock)
        }
        // The empty hint shows only when there is no note, so a note takes its place rather than
        // stacking below it.
        if (ui.friends.isEmpty() && ui.note == null) {
            Text(
                text = "No friends yet. Give a friend your code, or add theirs.",
                color = Palette.muted,
                fontSize = 13.sp,
            )
        }
        // The note is shown below any friend rows and above the add panel.
        ui.note?.let { Text(it, color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp) }
        Panel {
            // canAdd disables the Add button; addNow repeats the same test for the keyboard submit
            // action, which the button's enabled flag does not cover, so neither path calls onAdd
            // with a blank code or while busy.
            val canAdd = !busy && friendCode.isNotBlank()
            val addNow = { if (!busy && !friendCode.isBlank()) onAdd() }
            Row(verticalAlignment = Alignment.Bottom) {
                ArcadeField(
                    value = friendCode,
                    onValueChange = onFriendCode,
                    label = "Add a friend",
                    modifier = Modifier.weight(1f),
                    placeholder = "Their friend code",
                    keyboard = KeyboardType.Ascii,
                    onSubmit = addNow,
                )
                Spacer(Modifier.width(12.dp))
                GoldButton(label = "Add", onClick = onAdd, enabled = canAdd)
            }
            // The own-code row appears only once myCode is known; prettyFriendCode formats it for
            // display, and Share leaves the sharing itself to onShareCode.
            ui.myCode?.let { code ->
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Your code", color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(
                            prettyFriendCode(code),
                            color = Palette.gold,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.sp,
                        )
                    }
                    GhostButton(label = "Share", onClick = onShareCode, compact = true)
                }
            }
        }
    }
}

/**
 * The Friends page: invites waiting, the friends list with adding by code and the player's own
 * code, then the blocked players, each with Unblock.
 */
@Composable
fun FriendsPage(
    ui: FriendsUi,
    busy: Boolean,
    onAdd: (String) -> Unit,
    onShareCode: () -> Unit,
    onAnswer: (Friend, Boolean) -> Unit,
    onJoin: (Friend) -> Unit,
    onRemove: (Friend) -> Unit,
    onBlock: (Friend) -> Unit,
    onJoinInvite: (Invite) -> Unit,
    onDismissInvite: (Invite) -> Unit,
    blocked: List<Blocked>,
    onUnblock: (Blocked) -> Unit,
) {
    // remember keeps the typed code across recompositions; it lives here rather than in
    // FriendsSection so the add callback below can read it and clear it.
    var friendCode by remember { mutableStateOf("") }
    InviteCards(ui.invites, busy, onJoin = onJoinInvite, onDismiss = onDismissInvite)
    // onAdd receives the current text before the field is reset, so the callback gets what was
    // typed and the field then starts empty for the next code.
    FriendsSection(
        ui, busy, friendCode,
        onFriendCode = { friendCode = it },
        onAdd = { onAdd(friendCode); friendCode = "" },
        onShareCode = onShareCode,
        onAnswer = onAnswer,
        onJoin = onJoin,
        onRemove = onRemove,
        onBlock = onBlock,
    )
    // The Blocked heading and list are left out entirely when nobody is blocked.
    if (blocked.isNotEmpty()) {
        SectionLabel("Blocked")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            blocked.forEach { b ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ProfileIcon(b.icon, 28.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        b.name, color = Palette.muted, fontSize = 14.sp, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Each row's Unblock passes its own Blocked entry and is disabled while busy.
                    GhostButton("Unblock", { onUnblock(b) }, enabled = !busy, compact = true)
                }
            }
        }
    }
}

/**
 * The Friends page entered with a composer, as [FriendsPageRestart] holds it. It
 * carries no join, block or blocked list; the hub calls [FriendsPage] with all of them.
 */
@Suppress("UNCHECKED_CAST", "FunctionName", "UNUSED_PARAMETER")
fun restartFriendsPage(
    ui: FriendsUi,
    busy: Boolean,
    note: String?,
    onAdd: Function1<*, *>,
    onRefresh: Function0<*>,
    onShareCode: Function0<*>,
    onAnswer: Function2<*, *, *>,
    onDismissInvite: Function1<*, *>,
    onJoinInvite: Function1<*, *>,
    onRemove: Function1<*, *>,
    changed: Int,
    composer: Composer,
    force: Int,
): Any? = restart(composer, force) {
        // The note argument overrides whatever note ui carries. The casts restore typed signatures
        // on the untyped callbacks; onJoin, onBlock and onUnblock are empty lambdas and blocked is
        // empty, so Join and Block do nothing here and the Blocked section never shows.
        FriendsPage(
            ui.copy(note = note), busy,
            onAdd = onAdd as (String) -> Unit,
            onShareCode = onShareCode as () -> Unit,
            onAnswer = onAnswer as (Friend, Boolean) -> Unit,
            onJoin = {},
            onRemove = onRemove as (Friend) -> Unit,
            onBlock = {},
            onJoinInvite = onJoinInvite as (Invite) -> Unit,
            onDismissInvite = onDismissInvite as (Invite) -> Unit,
            blocked = emptyList(),
            onUnblock = {},
        )
    }

/**
 * One lifted card per invite, with the sender's icon and name, the invited game, a Turn down
 * control and Join; of those controls only Join is disabled while busy.
 */
@Composable
fun InviteCards(
    invites: List<Invite>,
    busy: Boolean,
    onJoin: (Invite) -> Unit,
    onDismiss: (Invite) -> Unit,
) {
    // With no invites nothing is drawn, not even the bottom padding.
    if (invites.isEmpty()) return
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        invites.forEach { inv ->
            Panel(lift = true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProfileIcon(inv.icon, 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${inv.name} invites you",
                            color = Palette.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shows the game's full title, or the raw set id when gameForSet finds no
                        // game for it.
                        Text(
                            gameForSet(inv.set)?.fullTitle ?: inv.set,
                            color = Palette.muted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The label becomes the cross's content description, since the visible glyph
                    // alone says nothing to a screen reader.
                    CloseX({ onDismiss(inv) }, "Turn down")
                    Spacer(Modifier.width(4.dp))
                    GoldButton("Join", { onJoin(inv) }, enabled = !busy, compact = true)
                }
            }
        }
    }
}

/**
 * One row per friend: icon with an online dot, name, status line, then controls chosen by the
 * friend's status; menu is this row's own open state for its overflow menu.
 */
@Composable
private fun FriendRow(
    f: Friend,
    busy: Boolean,
    onAnswer: (Friend, Boolean) -> Unit,
    onJoin: (Friend) -> Unit,
    onRemove: (Friend) -> Unit,
    onBlock: (Friend) -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.panel)
            .border(1.dp, Palette.line, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            ProfileIcon(f.icon, 36.dp)
            // The green dot sits at the icon's bottom end, and its panel-coloured border separates
            // it from the icon.
            if (f.online) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(Palette.green)
                        .border(2.dp, Palette.panel, CircleShape)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                f.name,
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status text turns gold only for a friend who is online and playing, the same
            // cases where friendStatus says Playing.
            Text(
                friendStatus(f),
                color = if (f.online && f.playing != null) Palette.gold else Palette.muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // INCOMING answers the request with false or true, OUTGOING cancels through onRemove, and
        // FRIEND gets the room button and the overflow menu.
        when (f.status) {
            Friend.Status.INCOMING -> {
                GhostButton("Decline", { onAnswer(f, false) }, enabled = !busy, compact = true)
                Spacer(Modifier.width(6.dp))
                GoldButton("Accept", { onAnswer(f, true) }, enabled = !busy, compact = true)
            }
            Friend.Status.OUTGOING -> GhostButton("Cancel", { onRemove(f) }, enabled = !busy, compact = true)
            Friend.Status.FRIEND -> {
                // The room button appears only when the friend is in a room; without roomSpace it
                // reads Full and stays disabled even when not busy.
                if (f.room != null) {
                    GoldButton(
                        if (f.roomSpace) "Join" else "Full",
                        { onJoin(f) },
                        enabled = !busy && f.roomSpace,
                        compact = true,
                    )
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // A 40 dp circular tap target with a button role and a per-friend description
                    // opens the menu.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .clickable { menu = true }
                            .semantics { contentDescription = "More for ${f.name}"; role = Role.Button },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("⋮", color = Palette.muted, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    }
                    // Each item sets menu to false before its callback, so the menu is closed
                    // whatever the callback then does.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Remove") },
                            onClick = {
                                menu = false
                                onRemove(f)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Block") },
                            onClick = {
                                menu = false
                                onBlock(f)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A round 40 dp cross button; label becomes its content description, alongside a button role, for
 * screen readers.
 */
@Composable
private fun CloseX(onClick: () -> Unit, label: String) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Text("✕", color = Palette.muted, fontSize = 16.sp)
    }
}
