package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ================ Setup — launcher + default home app ================

@Composable
private fun SetupSection(onSetLauncher: () -> Unit, onSetHome: () -> Unit) {
    val isHome  by SetupBus.isHome.collectAsState()
    val blocked by SetupBus.homeBlocked.collectAsState()

    // Refresh when the user returns to this screen (e.g. after Android Settings), or
    // when the screen composes anew.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer moves to a new owner if it changes; onDispose
    // removes it so a left screen no longer triggers refreshes.
    DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) Setup.refresh()
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    androidx.compose.runtime.LaunchedEffect(Unit) { Setup.refresh() }

    val launcher = Setup.isDefaultLauncher()
    // Counts finished steps for the header: launcher set but home not gives 1 + 0 = 1, shown as "→
    // 1/2".
    val doneCount = (if (launcher) 1 else 0) + (if (isHome) 1 else 0)

    Column {
        SectionTitle("Setup", sub = "→ $doneCount/2")

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = Palette.panel,
                contentColor = Palette.text,
            ),
            border = androidx.compose.foundation.BorderStroke(1.5.dp, Palette.gold),
        ) {
            Column(Modifier.padding(20.dp)) {
                SetupStep(
                    number = 1,
                    title = "Launcher",
                    sub = if (launcher) "TALDEBEX is your launcher"
                          else "Tap Set, then tap TALDEBEX",
                    done = launcher,
                    action = "Set",
                    onAction = onSetLauncher,
                    next = !launcher,
                )
                Spacer(Modifier.height(14.dp))
                SetupStep(
                    number = 2,
                    title = "Default home app",
                    sub = if (isHome) "Home screen → TALDEBEX"
                          else "Lets every remote go straight to TALDEBEX",
                    done = isHome,
                    action = "Set",
                    onAction = onSetHome,
                    next = launcher && !isHome,
                )

                // Shown whenever the home role is blocked, whether or not step 2 is already done.
                if (blocked) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Restricted by the OEM",
                        color = Palette.gold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "This Android build manages the home app itself, so it can't be " +
                            "set here. Android already labels whichever launcher opens " +
                            "from the HOME key — so use whichever launcher shows ⌂ Home App.",
                        color = Palette.muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(36.dp))
    }
}

// One numbered step: a circle (check / number) + title + status.
// Color is never the only signal — the done state is a check glyph, not just a tint.
@Composable
private fun SetupStep(
    number: Int,
    title: String,
    sub: String,
    done: Boolean,
    action: String,
    onAction: () -> Unit,
    next: Boolean,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // done is tested before next, so a finished step never takes the gold
                        // highlight even if next is passed as true.
                        done -> Palette.green.copy(alpha = .16f)
                        next -> Palette.gold
                        else -> Palette.bg
                    },
                )
                .border(
                    1.dp,
                    when {
                        done -> Palette.green.copy(alpha = .6f)
                        next -> Palette.gold
                        else -> Palette.line
                    },
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                CheckIcon(Modifier.size(14.dp), Palette.green)
            } else {
                Text(
                    "$number",
                    color = if (next) onGold else Palette.muted,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight takes the remaining width, so long titles ellipsize instead of pushing the button
        // off the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (done) Palette.muted else Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When done, "Done" replaces sub, so the passed status text appears only for
            // unfinished steps.
            Text(
                if (done) "Done" else sub,
                color = if (done) Palette.green else Palette.muted,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A finished step has no button, so it can't be re-run from this screen.
        if (!done) {
            Spacer(Modifier.width(8.dp))
            GhostButton(action, onAction, compact = true)
        }
    }
}
