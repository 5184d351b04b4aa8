/*
 * Shows and edits the player's online profile: ProfileDialog owns the state, and ProfileScreen
 * only draws a ProfileUi snapshot and reports taps back through callbacks. Opening the dialog,
 * tapping Retry and saving all go through sync, which sets the shared SyncState to Syncing, loads
 * the profile on the IO dispatcher and then records Synced, Offline or Failed. Saving first stores
 * the edit locally with account.edit, shows the result of account.profile() at once, and then
 * starts the same sync. StatusLine turns the SyncState into a coloured line and offers Retry only
 * after a failure.
 */
package com.taldebex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.Game
import com.taldebex.core.gameById
import com.taldebex.core.online.Account
import com.taldebex.core.online.OnlineError
import com.taldebex.core.online.Profile
import com.taldebex.core.online.cleanName
import com.taldebex.core.online.explainOnline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The player's name and icon, synced online. Offline the screen still
 *  opens and says why it couldn't sync. */
@Composable
fun ProfileDialog(onBack: () -> Unit) {
    val context = LocalContext.current
    val account = remember { Online.account(context) }
    val profile = remember { mutableStateOf(account.profile()) }
    val state = remember { mutableStateOf<SyncState>(SyncState.Syncing) }
    val plays = remember { account.plays() }
    val scope = rememberCoroutineScope()
    // LaunchedEffect(Unit) runs once when the dialog enters composition, not on each
    // recomposition, and sync returns at once because its work runs in a coroutine on scope.
    LaunchedEffect(Unit) { sync(scope, state, account, profile) }  // open → sync, once
    BackHandler { onBack() }
    // Most-played first.
    val list = plays.mapNotNull { (id, n) -> gameById(id)?.let { it to n.toInt() } }
        .sortedByDescending { it.second }
    // The snapshot is rebuilt on every recomposition, so ProfileScreen always sees the latest
    // profile and state values.
    val ui = ProfileUi(profile = profile.value, state = state.value, plays = list)
    ProfileScreen(ui = ui, onBack = onBack, onRetry = { sync(scope, state, account, profile) },
        onSave = { name, icon ->
        scope.launch { saveProfile(account, name, icon, profile, scope, state) }
    }, onCopyCode = { code ->
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Friend code", code))
        Toast.makeText(context, "Friend code copied", Toast.LENGTH_SHORT).show()
    })
}

/** Where the profile stands with the server. */
sealed interface SyncState {
    /**
     * Syncing and Synced are singletons, so ProfileScreen and StatusLine compare them with ==;
     * Offline and Failed carry the text from explainOnline.
     */
    data object Syncing : SyncState
    data object Synced : SyncState
    data class Offline(val message: String) : SyncState
    data class Failed(val message: String) : SyncState
}

/** What the profile screen shows: the cached profile, its sync state and the games played. */
data class ProfileUi(
    val profile: Profile?,
    val state: SyncState,
    val plays: List<Pair<Game, Int>>,
)

/** Signs in (a guest account the first time) and reconciles the profile with the server. */
fun loadProfile(account: Account): Profile = account.sync(Online.defaultName())

/** Keeps the new name and icon on the phone as pending, then syncs them. */
suspend fun saveProfile(
    account: Account,
    name: String,
    icon: Int,
    profile: MutableState<Profile?>,
    scope: CoroutineScope,
    state: MutableState<SyncState>,
) {
    /**
     * The edit runs on the IO dispatcher, and profile is read back on the caller's thread only
     * afterwards, so the new name and icon appear before the sync below finishes.
     */
    withContext(Dispatchers.IO) { account.edit(name, icon) }
    profile.value = account.profile()
    sync(scope, state, account, profile)
}

/** Pushes unsent profile edits and play tallies; a failure waits for the next resume. */
fun resumeSync(account: Account) {
    // Runs on the caller's thread and discards any failure, so unsent data simply stays for a
    // later call.
    runCatching { account.sync(Online.defaultName()) }
}

/**
 * Both the dialog's first sync and Retry go through here, and each call launches its own coroutine
 * on scope.
 */
private fun sync(
    scope: CoroutineScope,
    state: MutableState<SyncState>,
    account: Account,
    profile: MutableState<Profile?>,
) {
    // Set before launching so the status line shows Syncing and hides Retry straight away.
    state.value = SyncState.Syncing
    scope.launch {
        state.value = try {
            profile.value = withContext(Dispatchers.IO) { loadProfile(account) }
            SyncState.Synced
        } catch (offline: OnlineError.Offline) {
            SyncState.Offline(explainOnline(offline))
        } catch (e: Exception) {
            SyncState.Failed(explainOnline(e))
        }
        // Runs after success and failure alike, so the screen always ends up showing
        // account.profile(), even when loadProfile threw.
        profile.value = account.profile()  // the cached state either way
    }
}

/**
 * Draws a ProfileUi and keeps only the unsaved name and icon as local state; saving, retrying and
 * copying are left to the caller's callbacks.
 */
@Composable
fun ProfileScreen(
    ui: ProfileUi,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSave: (String, Int) -> Unit,
    onCopyCode: (String) -> Unit,
) {
    val shown = ui.profile
    // Keyed on the shown name, so when a sync brings a different name the field resets to it and
    // any unsaved typing is dropped; the icon works the same way.
    var name by remember(shown?.name) { mutableStateOf(shown?.name ?: "") }
    var icon by remember(shown?.icon) { mutableIntStateOf(shown?.icon ?: 0) }
    val clean = cleanName(name)
    // Save appears only for a non-empty cleaned name that differs from the shown profile. With no
    // profile yet, any usable name counts. Text that cleans to the stored name, with the icon
    // unchanged, does not.
    val changed = clean.isNotEmpty() && (shown == null || clean != shown.name || icon != shown.icon)

    ArcadeScreen(
        title = "Profile",
        onBack = onBack,
        kicker = "Online",
        actions = if (changed) {
            { GoldButton(label = "Save", onClick = { onSave(clean, icon) }, modifier = Modifier.fillMaxWidth()) }
        } else null,
    ) {
        // One column, capped in width so the panels never stretch edge to
        // edge on a wide screen.
        Column(Modifier.widthIn(max = 560.dp)) {
            // The skeleton shows only while the first sync runs with no cached profile. Once the
            // state is Offline or Failed, the editor opens even with no profile.
            if (shown == null && ui.state == SyncState.Syncing) {
                // A skeleton, not a spinner: the header keeps its shape
                // while the name syncs.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Skeleton(Modifier.size(72.dp), CircleShape)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Skeleton(Modifier.width(160.dp).height(24.dp))
                        Spacer(Modifier.height(8.dp))
                        Skeleton(Modifier.width(110.dp).height(14.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text("Signing in as a guest…", color = Palette.muted, fontSize = 14.sp)
                // Ends the column early, so the status line, name field, icons and plays stay
                // hidden until the sync settles or a profile exists.
                return@Column
            } else {
                if (shown != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ProfileIcon(shown.icon, size = 72.dp)
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                shown.name, color = Palette.text, fontSize = 26.sp,
                                fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(4.dp))
                            val code = shown.friendCode
                            if (code != null) {
                                Row(
                                    Modifier.clip(RoundedCornerShape(8.dp)).clickable { onCopyCode(code) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("Friend code ", color = Palette.muted, fontSize = 13.sp)
                                    Text(
                                        code.chunked(4).joinToString(" "),
                                        color = Palette.gold, fontSize = 13.sp,
                                        fontWeight = FontWeight.Black, letterSpacing = 1.sp,
                                    )
                                }
                            } else {
                                Text("Friend code: once it's saved online", color = Palette.muted, fontSize = 13.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
            StatusLine(ui.state, shown, onRetry)

            // Name: cleaned by the core's cleanName, 32 characters at most.
            SectionLabel("Name")
            ArcadeField(
                value = name,
                onValueChange = { if (it.length <= 32) name = it },
                placeholder = "Your name",
                supporting = "What others see in a room",
            )
            // The field holds text but nothing survives cleanName; the Save button is hidden too,
            // because changed needs a non-empty cleaned name.
            if (name.isNotEmpty() && clean.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("A name, please", color = Palette.red, fontSize = 12.sp)
            }

            // Icon: picked by index.
            SectionLabel("Icon")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                (0 until TOTAL_ICONS).forEach { i ->
                    IconChoice(index = i, selected = i == icon, onClick = { icon = i })
                }
            }

            SectionLabel("Games played")
            // Plays is empty when the account has none or when none of the recorded ids matched a
            // known game.
            if (ui.plays.isEmpty()) {
                Text("None yet: every game you start counts here.",
                    color = Palette.muted, fontSize = 14.sp)
            } else Panel { PlaysPanel(ui = ui) }

            Spacer(Modifier.height(24.dp))
            Text(
                "A guest profile, kept on this phone. Wins show here once public play comes.",
                color = Palette.muted.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
    }
}

/** The games played, most-played first. */
@Composable
fun PlaysPanel(ui: ProfileUi) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows follow the order of ui.plays, which ProfileDialog sorted with the most-played
        // first.
        ui.plays.forEach { (game, n) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    game.fullTitle, color = Palette.text, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    if (n == 1) "1 play" else "$n plays",
                    color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun StatusLine(state: SyncState, profile: Profile?, onRetry: () -> Unit) {
    // Offline with no profile gets a fixed hint in place of the server message, because there is
    // no cached profile to fall back on.
    val (color, text) = when (state) {
        SyncState.Syncing -> Palette.muted to "Syncing…"
        SyncState.Synced -> Palette.green to "Saved online"
        is SyncState.Offline -> Palette.gold to
            if (profile == null) "No internet. Pick a name and icon now: your profile is made online the next time you're connected."
            else state.message
        is SyncState.Failed -> Palette.red to state.message
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(color)
        Spacer(Modifier.width(10.dp))
        Text(
            text, color = if (state == SyncState.Synced) Palette.muted else color,  // quiet when all is well
            fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f),
        )
        // Retry appears only in the two error states, and tapping it runs sync again, which flips
        // the state to Syncing and removes the button.
        if (state is SyncState.Offline || state is SyncState.Failed) {
            Spacer(Modifier.width(8.dp))
            GhostButton(label = "Retry", onClick = onRetry, compact = true)
        }
    }
}
