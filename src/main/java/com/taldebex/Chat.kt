package com.taldebex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldebex.core.net.Room
import com.taldebex.core.online.ReportReason

import kotlinx.coroutines.delay

/** How long a chat bubble stays up. */
const val BUBBLE_MS = 5_000L

/** Canned one-tap lines. */
val QUICK_CHAT = listOf("GG", "Rematch?", "Nice!", "Well played",
    "One more?", "Wait a sec", "Ready", "Thanks")

/** A little speech balloon for the chat button. */
@Composable
fun ChatIcon(modifier: Modifier = Modifier, color: Color = Palette.text) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke scales with the icon: at 15 dp it is about 1.35 dp.
        val stroke = Stroke(width = w * 0.09f)
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.06f, h * 0.10f),
            size = Size(w * 0.88f, h * 0.62f),
            cornerRadius = CornerRadius(w * 0.20f),
            style = stroke,
        )
        // The tail is an open two-segment path. Its ends sit at 0.70h and 0.72h, on the balloon's
        // lower edge (0.10h + 0.62h = 0.72h), so no closing stroke is needed.
        val tail = Path()
        tail.moveTo(w * 0.28f, h * 0.70f)
        tail.lineTo(w * 0.22f, h * 0.94f)
        tail.lineTo(w * 0.48f, h * 0.72f)
        drawPath(tail, color, style = stroke)
    }
}

/** The chat toggle: dark disc, chat glyph, red unread badge. */
@Composable
fun ChatButton(unread: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape)
                .clickable(onClick = onClick)
                .semantics {
                    contentDescription = "Chat"
                    role = Role.Button
                },
        ) {
            ChatIcon(Modifier.size(15.dp))
        }
        if (unread > 0) {
            // Capped to keep the badge small: 10 or more unread shows "9+".
            val label = if (unread > 9) "9+" else "$unread"
            Text(
                label,
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(start = 18.dp)
                    .clip(CircleShape)
                    .background(Palette.red)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
    }
}

/** The bubble column: the last [max] lines, each fading out [BUBBLE_MS] after it arrived. */
@Composable
fun ChatBubbles(
    lines: List<ChatShown>,
    modifier: Modifier = Modifier,
    max: Int = 3,
    now: () -> Long = { System.currentTimeMillis() },
) {
    // Seeded once with the time of first composition; the effect below keeps it current while any
    // bubble is live.
    val clock = remember { mutableLongStateOf(now()) }
    // While any line is still live, keep the clock ticking so the column recomposes as a
    // line ages out; stop once none is live.
    LaunchedEffect(lines.lastOrNull()?.key) {
        while (true) {
            clock.longValue = now()
            // Checks every line, not only the last [max] shown, so a live line that has scrolled
            // out of the column keeps the ticker running.
            if (lines.none { clock.longValue - it.at < BUBBLE_MS }) break
            // Polls four times a second, so a bubble fades at most about 250 ms after its 5 s are
            // up.
            delay(250)
        }
    }
    // Older lines are dropped even if still live: with 5 lines and max 3, only the last 3 can
    // show.
    val shown = lines.takeLast(max)
    Column(
        modifier = modifier.widthIn(max = 260.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        shown.forEach { b ->
            val live = clock.longValue - b.at < BUBBLE_MS
            AnimatedVisibility(live, enter = fadeIn(), exit = fadeOut()) { Bubble(b) }
        }
    }
}

@Composable
private fun Bubble(line: ChatShown) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(
            text = if (line.mine) "You" else line.name,
            color = if (line.mine) Palette.muted else nameColor(line.name),
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 90.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = line.text,
            color = if (line.quick) Palette.gold else Color.White,
            fontSize = 12.sp,
            fontWeight = if (line.quick) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Per-name color so chatters are told apart. */
fun nameColor(name: String): Color {
    // Saturation 0.45 at full brightness keeps every name a pastel that reads on the dark
    // backgrounds; only the hue varies per name.
    return Color.hsv(nameHue(name), 0.45f, 1f)
}

/**
 * The slide-over panel: the full log, quick chips and a text field. Tap someone else's
 * line for mute, friend, block and report. Callers own the log and sending.
 */
@Composable
fun ChatPanel(
    lines: List<ChatShown>,
    muted: Set<String>,
    canReport: Boolean,
    onSay: (text: String, quick: Boolean) -> Unit,
    onMute: (ChatShown, mute: Boolean) -> Unit,
    onReport: (ChatShown, ReportReason) -> Unit,
    onClose: () -> Unit,
    onAddFriend: ((ChatShown) -> Unit)? = null,
    onBlock: ((ChatShown) -> Unit)? = null,
) {
    TextScaleCap {
        var draft by remember { mutableStateOf("") }
        // Key of the one line whose action row is open; opening another line replaces it.
        var openFor by remember { mutableStateOf<Long?>(null) }
        val listState = rememberLazyListState()
        // Keep the newest line in view.
        LaunchedEffect(lines.size) {
            if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
        }

        fun send() {
            // A null from cleanChat sends nothing and keeps the draft, so the user can edit it.
            val clean = Room.cleanChat(draft) ?: return
            onSay(clean, false)
            // Cleared only after onSay, so a rejected draft is not lost.
            draft = ""
        }

        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            // 60% of the width, capped at 340 dp: 400 dp wide gives 240 dp, 800 dp gives 340 dp.
            val maxPanel = minOf(340.dp, this@BoxWithConstraints.maxWidth * 0.6f)
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(maxPanel)
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    ChatIcon(Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Chat", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f))
                    Text("Close", color = Palette.muted, fontSize = 13.sp,
                        modifier = Modifier.clickable(onClick = onClose).padding(6.dp))
                }
                LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Line keys must be unique; LazyColumn rejects duplicate keys, and openFor
                    // also matches by key.
                    items(lines, key = { it.key }) { line ->
                        val isMuted = line.name in muted
                        val open = openFor == line.key
                        Column {
                            // ChatRow disables clicks on the user's own lines, so this row never
                            // opens for them.
                            ChatRow(line, open, isMuted) { openFor = if (open) null else line.key }
                            if (open) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    modifier = Modifier
                                        .horizontalScroll(rememberScrollState())
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                ) {
                                    Text(if (isMuted) "Unmute" else "Mute", color = Palette.text,
                                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                        modifier = Modifier.clickable {
                                            // Every action closes the row so the next tap starts
                                            // fresh.
                                            onMute(line, !isMuted)
                                            openFor = null
                                        })
                                    if (onAddFriend != null) {
                                        Text("Add friend", color = Palette.green, fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.clickable {
                                                onAddFriend(line)
                                                openFor = null
                                            })
                                    }
                                    if (onBlock != null) {
                                        Text("Block", color = Palette.red, fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.clickable {
                                                onBlock(line)
                                                openFor = null
                                            })
                                    }
                                    if (canReport) {
                                        // One chip per reason, labelled as the reporter reads it.
                                        ReportReason.entries.forEach { reason ->
                                            Text("Report: ${reason.label}", color = Palette.red,
                                                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                                modifier = Modifier.clickable {
                                                    onReport(line, reason)
                                                    openFor = null
                                                })
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    // Quick lines skip cleanChat, go out with quick = true and leave the draft
                    // untouched.
                    QUICK_CHAT.forEach { q ->
                        Text(q, color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Palette.line)
                                .clickable { onSay(q, true) }
                                .padding(horizontal = 10.dp, vertical = 5.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    BasicTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        singleLine = true,
                        textStyle = TextStyle(color = Palette.text, fontSize = 14.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { send() }),
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Palette.line)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Send", color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.clickable { send() }.padding(6.dp))
                }
            }
        }
    }
}

@Composable
internal fun ChatRow(line: ChatShown, open: Boolean, isMuted: Boolean, onTap: () -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (open) Palette.line.copy(alpha = 0.6f) else Color.Transparent)
            .clickable(onClick = onTap, enabled = !line.mine)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .graphicsLayer { alpha = if (isMuted) 0.45f else 1f },
    ) {
        Text(
            text = if (line.mine) "You" else line.name,
            color = if (line.mine) Palette.muted else nameColor(line.name),
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 110.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (isMuted) "Muted" else line.text,
            color = if (isMuted) Palette.muted
            else if (line.quick) Palette.gold else Palette.text,
            fontSize = 14.sp,
            fontStyle = if (isMuted) FontStyle.Italic else FontStyle.Normal,
            fontWeight = if (line.quick) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** A microphone glyph, struck through in red when [on] is false. */
@Composable
fun MicIcon(modifier: Modifier = Modifier, on: Boolean, color: Color = Palette.text) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(width = w * 0.10f)
        // Capsule.
        drawRoundRect(color, topLeft = Offset(w * 0.34f, h * 0.06f),
            size = androidx.compose.ui.geometry.Size(w * 0.32f, h * 0.52f),
            cornerRadius = CornerRadius(w * 0.16f))
        // Cradle.
        val cup = Path()
        cup.moveTo(w * 0.18f, h * 0.42f)
        cup.cubicTo(w * 0.18f, h * 0.82f, w * 0.82f, h * 0.82f, w * 0.82f, h * 0.42f)
        drawPath(cup, color, style = stroke)
        // Stand.
        drawLine(color, Offset(w * 0.5f, h * 0.76f), Offset(w * 0.5f, h * 0.94f),
            strokeWidth = w * 0.10f)
        // Drawn last so the red slash sits over the capsule, cradle and stand.
        if (!on) {
            drawLine(Palette.red, Offset(w * 0.12f, h * 0.1f), Offset(w * 0.88f, h * 0.9f),
                strokeWidth = w * 0.12f)
        }
    }
}

/** The mic toggle. Filled green while live: open, and under push-to-talk only while [talking].
 *  With push-to-talk on, hold it to talk and tap it to toggle the channel; otherwise a tap
 *  toggles. */
@Composable
fun MicButton(
    on: Boolean,
    talking: Boolean,
    pushToTalk: Boolean,
    onToggle: () -> Unit,
    onTalk: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Live means sound is going out: the channel is open and, under push-to-talk, the button is
    // held.
    val live = on && (!pushToTalk || talking)
    val fill = if (live) Palette.green else Color.Black
    val fillAlpha = if (live) 0.85f else 0.55f
    // Press and hold only matters while the channel is open and push-to-talk is on;
    // otherwise a plain tap toggles.
    val press = if (on && pushToTalk) {
        // Installed only while open under push-to-talk; otherwise the clickable below handles
        // taps.
        Modifier.pointerInput(Unit) {
            // onTalk(true) fires on every press and onTalk(false) in the finally block, even if
            // the gesture is cancelled. A release sooner than the long-press timeout then toggles
            // the channel, so a quick tap briefly talks and then closes it. With a 400 ms timeout,
            // a 150 ms tap toggles and a 2 s hold only talks.
            detectTapGestures(onPress = {
                onTalk(true)
                val start = System.currentTimeMillis()
                try { tryAwaitRelease() } finally { onTalk(false) }
                if (System.currentTimeMillis() - start < viewConfiguration.longPressTimeoutMillis) onToggle()
            })
        }
    } else {
        Modifier.clickable(onClick = onToggle)
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(fill.copy(alpha = fillAlpha))
            .border(1.dp, if (on) Palette.green else Color.White.copy(alpha = 0.12f), CircleShape)
            .then(press)
            .semantics {
                // The spoken label reports the channel, not whether push-to-talk is being held.
                contentDescription = if (on) "Mic on" else "Mic off"
                role = Role.Button
            },
    ) {
        MicIcon(Modifier.size(15.dp), on = on,
            color = if (live) Color.White else Palette.text)
    }
}

/** Chips naming who is talking, up to three. */
@Composable
fun SpeakingChips(names: List<String>, modifier: Modifier = Modifier) {
    // Nothing is composed for an empty list, so no empty row takes space.
    if (names.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Any names past the third are left out without a count.
        names.take(3).forEach { n ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Palette.green.copy(alpha = 0.75f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                MicIcon(Modifier.size(11.dp), on = true, color = Color.White)
                Spacer(Modifier.width(4.dp))
                Text(n, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 90.dp))
            }
        }
    }
}
