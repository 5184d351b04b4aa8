/*
 * Draws the home screen of a game launcher: HomeScreen stacks a full-width hero banner, the action
 * chips, an onboarding card and one sideways-scrolling row of game cards per series inside a
 * single vertically scrolling column. Everything shown comes from a HomeUi value and the GAMES
 * list, and every tap leaves through a callback, so HomeScreen holds no state beyond remembered
 * scroll and interaction sources. A game counts as ready when ui.sets maps its id to a non-null
 * entry, which decides grey art, the "Add ROM" tag and the setup card's progress. Both hero and
 * card artwork go through ArtImage, which takes a bitmap from LocalArtOverride, else from
 * GameArt's cache, else loads it on the IO dispatcher.
 */
package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.Game
import com.taldebex.core.GAMES
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.taldebex.core.Art
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.Image
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.style.TextAlign
import com.taldebex.core.Layout
import com.taldebex.core.artFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Home: a hero banner, the action chips, a setup helper while setup is incomplete, and the game
 * cards grouped into one horizontal row per series.
 */
@Composable
fun HomeScreen(
    ui: HomeUi,
    onTwoPlayer: () -> Unit,
    onLibrary: () -> Unit,
    onBios: () -> Unit,
    onHero: () -> Unit,
    onGame: (Game) -> Unit,
    onLongGame: (Game) -> Unit,
    onProfile: () -> Unit = {},
) = BoxWithConstraints(Modifier.fillMaxSize().background(Palette.bg)) {
    // Orientation comes from this box's own constraints, not the device, so a wide split-screen
    // window counts as landscape. Worked hero height: a portrait maxHeight of 800dp gives 368dp,
    // while 600dp gives 276dp, which is raised to 320dp.
    val landscape = maxWidth > maxHeight
    // This is the full box width, taken before the horizontal safe-area padding that the content
    // column applies; the portrait card-width formula further down uses it.
    val portraitW = maxWidth
    // Hero takes 60% of the height in landscape; portrait uses 46%, clamped to 320–460 dp.
    val heroH = if (landscape) maxHeight * 0.60f else (maxHeight * 0.46f).coerceIn(320.dp, 460.dp)
    // Horizontal safe-drawing insets only.
    val sides = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
    // A single chip set serves both layouts. It is handed to the hero only in landscape and drawn
    // in its own row in portrait. The BIOS chip turns red while ui.hasBios is false, and LIBRARY
    // is always the gold chip.
    val chips: @Composable () -> Unit = {
        HeaderChip("LIBRARY", gold = true, dot = null, warn = false, onClick = onLibrary)
        HeaderChip("2 PLAYER", gold = false, dot = null, warn = false, onClick = onTwoPlayer)
        HeaderChip("BIOS", gold = false, dot = null, warn = !ui.hasBios, onClick = onBios)
    }
    // The hero + content scroll together as one page; the hero just isn't padded to the safe area.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Landscape: chips sit ON the banner. Portrait: chips get their own row below the hero.
        Hero(ui, heroH, landscape, onHero, onProfile = onProfile, chips = chips.takeIf { landscape })
        // Only the content below the hero is inset from the horizontal safe area; the hero handles
        // its own insets so its art can run edge to edge.
        Column(Modifier.windowInsetsPadding(sides)) {
            // The portrait chip row scrolls sideways, so the three chips never squeeze or wrap on
            // a narrow screen.
            if (!landscape) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) { chips() }
            }
            // Setup helper — only while a step is outstanding (no BIOS or no ROM), never once done.
            if (!ui.hasBios || ui.sets.values.none { it != null }) {
                // The second argument is true when at least one entry in ui.sets is non-null.
                // Together with the condition above, the card disappears only once a BIOS is
                // present and some game is ready. Its width is capped at 560dp so it does not
                // stretch across wide screens.
                SetupCard(
                    ui.hasBios, ui.sets.values.any { it != null }, onBios, onLibrary,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp).widthIn(max = 560.dp),
                )
            }
            // Card width: fixed in landscape; in portrait about 2.25 cards across, clamped.
            val cardW = if (landscape) 232.dp else ((portraitW - 40.dp) / 2.25f).coerceIn(144.dp, 220.dp)

            // groupBy keeps series in the order they first appear in GAMES, and keeps games in
            // GAMES order within each series, so reordering GAMES reorders rows and cards. Worked
            // card width in portrait: a 412dp screen gives (412 − 40) / 2.25 ≈ 165dp, while a
            // 320dp screen gives about 124dp, which is raised to 144dp.
            GAMES.groupBy { it.series }.forEach { (series, list) ->
                Text(
                    series,
                    // Larger gap above the title than below it, tying it to its own row.
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp),
                    color = Palette.text,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                    fontSize = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys must be unique within one row, because LazyRow throws on duplicate
                    // keys. Keying by id lets each card keep its remembered interaction source
                    // when items shift.
                    items(list.size, key = { list[it].id }) { i ->
                        val g = list[i]
                        // A game counts as ready only when its id maps to a non-null entry; a
                        // missing key and a null value both read as not ready, and its card is
                        // greyed with an "Add ROM" tag.
                        GameCard(g, ui.sets[g.id], onClick = { onGame(g) }, onLongClick = { onLongGame(g) }, width = cardW)
                    }
                }
            }
            // The footer comes last in the scroll and is the only element here padded for the
            // navigation bar, so it is not hidden behind the bar.
            Text("ROMs are copied into this app's private storage. Long-press a game to remove it. Game pictures: libretro thumbnails.",
                Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 24.dp), color = Palette.muted.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
//  TOP HEADER
// ─────────────────────────────────────────────────────────────────────────


@Composable
private fun HeaderChip(text: String, gold: Boolean = false, dot: Color? = null, warn: Boolean = false, onClick: () -> Unit) {
    // One interaction source feeds both pressScale and clickable, so the scale reacts to exactly
    // the presses that fire onClick.
    val src = remember { MutableInteractionSource() }
    // Background and border are chosen gold first, then warn, then neutral, so a chip flagged both
    // gold and warn draws gold. A corner percent of 50 turns the 44dp-high chip into a pill.
    Row(
        Modifier
            .pressScale(src)
            .height(44.dp)
            .clip(RoundedCornerShape(50))
            .background(if (gold) Palette.gold.copy(0.1f) else if (warn) Palette.red.copy(0.15f) else Palette.panel)
            .border(1.dp, if (gold) Palette.gold.copy(0.8f) else if (warn) Palette.red.copy(0.5f) else Palette.line, RoundedCornerShape(50))
            .clickable(interactionSource = src, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The optional dot and an 8dp gap go before the label; when dot is null, the label starts
        // right at the padding edge.
        if (dot != null) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
        }
        // Labels are uppercased here, so callers may pass text in any case.
        Text(
            text.uppercase(), color = if (gold) Palette.gold else Palette.text,
            fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp
        )
    }
}

// Profile button, drawn either as a round icon alone or as an icon with the name.
@Composable
private fun ProfileChip(
    name: String?,
    icon: Int?,
    onClick: () -> Unit,
    iconOnly: Boolean = false,
) {
    // Both branches share this source between pressScale and clickable, so press scaling works in
    // either shape.
    val interaction = remember { MutableInteractionSource() }
    // In icon-only mode no name is visible, so the name is carried in the semantics instead.
    if (iconOnly) {
        // Circular chip with no text.
        ProfileIcon(
            icon = icon ?: 0,
            size = 44.dp,
            modifier = Modifier
                .pressScale(interaction)
                .clip(CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = LocalIndication.current,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = false) {
                    // Worked: a name of "P1" gives "Profile: P1", and a null name gives just
                    // "Profile".
                    contentDescription = "Profile${name?.let { ": $it" } ?: ""}"
                    role = Role.Button
                },
        )
        // Returning here keeps the wide Row from also being composed after the round chip.
        return
    }
    // Wide chip with the avatar and the name.
    Row(
        Modifier
            .pressScale(interaction)
            .height(44.dp)
            .clip(RoundedCornerShape(50))
            .background(Palette.bg.copy(alpha = 0.6f))
            .border(1.dp, Palette.line, RoundedCornerShape(50))
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(start = 6.dp, end = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon reaches ProfileIcon as 0, the same as in the icon-only branch.
        ProfileIcon(
            icon = icon ?: 0,
            size = 32.dp,
        )
        // The fallback label "PROFILE" gets 1sp letter spacing like the header chips, while a real
        // name is drawn without extra spacing and cut off with an ellipsis at 96dp.
        Spacer(Modifier.width(8.dp))
        // Cap the name width so long names don't widen the chip.
        Text(
            text = name ?: "PROFILE",
            color = Palette.text,
            fontWeight = FontWeight.Black,
            fontSize = 12.sp,
            letterSpacing = if (name == null) 1.sp else 0.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 96.dp),
        )
    }
}

/**
 * Layers are drawn back to front: art, vertical scrim, left-side darkening, top row, bottom text
 * block. The whole banner is one click target for onClick, and the action button calls the same
 * onClick. The profile chip's own clickable consumes its taps, so those go to onProfile instead of
 * the banner.
 */
@Composable
private fun Hero(
    ui: HomeUi, height: Dp, landscape: Boolean,
    onClick: () -> Unit,
    chips: (@Composable () -> Unit)?,
    onProfile: () -> Unit
) {
    // ui.hero supplies the art, the id used to look up its set and the fallback title and
    // subtitle.
    val game = ui.hero
    val action = ui.heroAction
    // The hero art is drawn with label off, so no faded title sits behind it, and it is never
    // greyed even when the hero game has no set.
    Box(Modifier.fillMaxWidth().height(height).clickable(onClick = onClick)) {
        // hero art
        ArtImage(game, ui.sets[game.id],
            Art.SNAP, Modifier.matchParentSize(), ContentScale.Crop, false)
        // scrim: dark at the top and bottom, clear in the middle
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0f to Palette.bg.copy(alpha = 0.92f),
            0.14f to Palette.bg.copy(alpha = 0.65f),
            0.30f to Color.Transparent,
            0.42f to Color.Transparent,
            0.62f to Palette.bg.copy(alpha = 0.55f),
            0.85f to Palette.bg.copy(alpha = 0.92f),
            1f to Palette.bg)))
        // darken the left side behind the text
        Box(Modifier.matchParentSize().background(Brush.horizontalGradient(
            0f to Palette.bg.copy(alpha = 0.7f), 0.75f to Color.Transparent)))
        // brand lockup, chips and profile chip along the top
        val safe = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        // The top row adds 16dp on top of the top and horizontal safe insets, so the brand clears
        // the status bar even though the banner itself is not padded.
        Row(
            Modifier.windowInsetsPadding(safe).fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
            Arrangement.Start, Alignment.CenterVertically
        ) {
            Text("90s KID ", color = Palette.text, fontSize = 26.sp,
                fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            Text("ARCADE", color = Palette.gold, fontSize = 26.sp,
                fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            // The weighted spacer pushes the chips and profile chip to the right edge, whatever
            // the width of the brand text.
            Spacer(Modifier.weight(1f))
            // chips is non-null only in landscape, because HomeScreen passes chips.takeIf {
            // landscape }.
            if (chips != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) { chips() }
                Spacer(Modifier.width(8.dp))
            }
            // Landscape shows the wide chip with the profile name. Portrait passes a null name and
            // iconOnly, so only the round avatar is drawn and its content description is just
            // "Profile".
            ProfileChip(if (landscape) ui.profileName else null, ui.profileIcon, onProfile, !landscape)
        }
        // title, subtitle and action button, anchored to the bottom
        Column(Modifier.align(Alignment.BottomStart)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .fillMaxWidth(if (landscape) 0.60f else 1f)
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            Arrangement.Top, Alignment.Start) {
            // The text column is 60% wide in landscape so it stays over the darkened left side;
            // portrait uses the full width.
            Kicker(ui.heroLabel)
            Spacer(Modifier.height(2.dp))
            // A custom hero title takes the place of the game title.
            val name = ui.heroTitle ?: game.title
            // custom hero titles render smaller than game titles
            val titleSize = when {
                ui.heroTitle != null -> 32
                landscape -> 46
                else -> 40
            }
            // Line height is the size plus 2sp. For example, a game title in landscape is 46sp on
            // 48sp lines, and a custom title is 32sp on 34sp lines.
            Text(name, color = Palette.text, fontSize = titleSize.sp, fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black, lineHeight = (titleSize + 2).sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.7f), blurRadius = 16f)))
            // The subtitle falls back from heroText to the game's option and then to its series,
            // so a null at each step is filled by the next.
            Text(ui.heroText ?: game.option ?: game.series, color = Palette.text.copy(alpha = 0.8f),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.7f), blurRadius = 10f)))
            Spacer(Modifier.height(16.dp))
            // Emphasis needs an exact, case-sensitive match: only "Play" or "Continue" get the
            // emphasised style, and any other label, such as "play", draws plain.
            GoldButton(action, onClick, emphasized = (action == "Play" || action == "Continue"))
        }
    }
}

/**
 * A selected card and a lit card look identical: both get the gold outline and the gold title.
 */
@Composable
fun GameCard(
    game: Game,
    set: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    width: Dp = 210.dp,
    selected: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    // The card is outlined when selected or when its interaction source lights it.
    val outlined = selected || interaction.lit()

    // indication is null, so the only press feedback is pressScale and the gold outline, with no
    // ripple. A long-press goes to onLongClick, which HomeScreen wires to onLongGame.
    Column(
        modifier = Modifier
            .width(width)
            .pressScale(interaction)
            .clip(RoundedCornerShape(20.dp))
            .combinedClickable(
                interactionSource = interaction, indication = null,
                onClick = onClick, onLongClick = onLongClick,
            ),
    ) {
        // Outline geometry is a 2.5dp border on a 20dp corner, then 5dp padding, then a 15dp clip.
        // Since 20 − 5 = 15, the picture's corners stay concentric with the outline. The border
        // stays drawn in transparent when not outlined, so the picture keeps the same size in both
        // states.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .border(
                    2.5.dp,
                    if (outlined) Palette.gold else Color.Transparent,
                    RoundedCornerShape(20.dp),
                )
                .padding(5.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(Palette.panel)
                .border(1.dp, Color.White.copy(alpha = .10f), RoundedCornerShape(15.dp)),
        ) {
            // The art is greyed exactly when set is null, the same condition that adds the "Add
            // ROM" tag.
            ArtImage(
                game = game, set = set, kind = Art.TITLE,
                grey = set == null,
                modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
            )
            if (set == null) PictureTag("Add ROM", Palette.red, Modifier.align(Alignment.TopStart).padding(8.dp))
        }
        Column(Modifier.padding(start = 6.dp, end = 6.dp, bottom = 4.dp)) {
            Text(
                game.title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                color = if (outlined) Palette.gold else Palette.text, maxLines = 1,
                overflow = TextOverflow.Ellipsis, fontStyle = FontStyle.Italic,
            )
            // When game.option is present it replaces the ready / not-on-phone status, so that
            // text never shows for such a game; the grey art and the tag still mark it.
            Text(
                game.option ?: (if (set != null) "Ready to play" else "Not on this phone"),
                fontSize = 12.sp, color = Palette.muted, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ================ Setup — launcher + default home app ================

@Composable
private fun SetupSection(onSetLauncher: () -> Unit, onSetHome: () -> Unit) {
    val isHome  by SetupBus.isHome.collectAsState()
    val blocked by SetupBus.homeBlocked.collectAsState()

    // Refresh when the user returns to this screen (e.g. after Android Settings), or
    // when the screen composes anew.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) Setup.refresh()
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    androidx.compose.runtime.LaunchedEffect(Unit) { Setup.refresh() }

    val launcher = Setup.isDefaultLauncher()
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
    // Circle colours test done before next, so a step that is both done and next still draws
    // green.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    when {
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
                // The number is drawn in onGold on the next step's gold fill and in muted text
                // otherwise.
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
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (done) Palette.muted else Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Once a step is complete, its status line is replaced by "Done" in green, so sub only
            // shows for unfinished steps.
            Text(
                if (done) "Done" else sub,
                color = if (done) Palette.green else Palette.muted,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The action button is drawn only for unfinished steps, so a completed step offers nothing
        // to tap.
        if (!done) {
            Spacer(Modifier.width(8.dp))
            GhostButton(action, onAction, compact = true)
        }
    }
}

/** Replaces art loading by file name, when provided (e.g. in tests or previews). */
val LocalArtOverride: ProvidableCompositionLocal<((String) -> ImageBitmap?)?> = staticCompositionLocalOf { null }

/**
 * A saturation of 0 makes the picture greyscale; the filter is built once and shared by every
 * greyed ArtImage.
 */
private val GREY = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

/**
 * The game's artwork of [kind] over a gradient tinted by its layout. [label] draws the title
 * behind the picture; [grey] desaturates and dims it.
 */
@Composable
fun ArtImage(game: Game, set: String?, kind: Art, modifier: Modifier, contentScale: ContentScale,
             label: Boolean = true, grey: Boolean = false) {
    val greyFilter = if (grey) GREY else null
    // This when has no else branch, so it must cover every Layout value; adding a Layout stops
    // this line compiling until the new value gets a tint.
    val tint = when (game.layout) {
        Layout.FIGHTER -> Palette.red; Layout.SHOOTER -> Palette.green; Layout.BRAWLER -> Palette.blue
    }
    // The gradient and the optional title show whenever no bitmap is drawn: while loading, when no
    // file name exists, or when every load fails. An opaque bitmap cropped to the parent size
    // covers them.
    Box(
        modifier.background(Brush.linearGradient(listOf(tint.copy(0.45f), Palette.panel))),
        contentAlignment = Alignment.Center
    ) {
        if (label) {
            Text(game.title, color = Color.White.copy(0.35f), fontSize = 20.sp, fontWeight = FontWeight.Black,
                 fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
        }
        // The file this kind prefers, then whatever else exists (so a missing snap shows the thumbnail)
        val files = listOfNotNull(artFile(game, kind, set), artFile(game, kind)).distinct()
        // Resolve the bitmap: an override wins; otherwise start from the cache and load on
        // [Dispatchers.IO] when nothing is cached yet.
        val override = LocalArtOverride.current
        val context = LocalContext.current
        // Branch order matters. An empty list yields nothing, and the override is checked before
        // the preview flag, so previews with an override still show art. Real loading runs only
        // outside inspection mode.
        val image: ImageBitmap? = when {
            files.isEmpty() -> null
            // The override is called again on every recomposition; nothing here caches its result.
            override != null -> files.firstNotNullOfOrNull { override(it) }
            LocalInspectionMode.current -> null   // never decode in a preview
            else -> key(files) {
                val cached = files.firstNotNullOfOrNull { GameArt.cached(it) }
                produceState<ImageBitmap?>(initialValue = cached) {
                    // Disk loading happens only when no file was cached. Files are tried in order
                    // and the first non-null load wins. If every load returns null, the value
                    // stays null and only the gradient and label remain.
                    if (value == null) value = withContext(Dispatchers.IO) {
                        files.firstNotNullOfOrNull { GameArt.load(context, it) }
                    }
                }.value
            }
        }
        if (image != null) {
            Image(image, null, Modifier.matchParentSize(), contentScale = contentScale, colorFilter = greyFilter,
                filterQuality = FilterQuality.None)   // pixel art: nearest neighbour
        }
        // The 35% black overlay sits above the image, so greyed art is both desaturated and
        // dimmed; it also dims the gradient when no bitmap loaded.
        if (grey) Box(Modifier.matchParentSize().background(Color.Black.copy(0.35f)))
    }
}

// Two-step onboarding card: add the BIOS first, then a game.
@Composable
private fun SetupCard(
    hasBios: Boolean,
    anyReady: Boolean,
    onBios: () -> Unit,
    onLibrary: () -> Unit,
    modifier: Modifier) {
    // Step 1 is highlighted while the BIOS is missing. Step 2 is highlighted only once the BIOS is
    // present and no game is ready yet, so with neither done only step 1 stands out.
    Panel(modifier) {
        Kicker("Get set up")
        Spacer(Modifier.height(4.dp))
        Text(
            "Two steps to your first game",
            color = Palette.text, fontSize = 18.sp,
            fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        // The onBios and onLibrary passed here are the same callbacks the BIOS and LIBRARY chips
        // use, so these buttons repeat those chips' actions.
        SetupStep(
            1, "Add the Neo Geo BIOS",
            "neogeo.zip, from your library or this phone",
            hasBios, "Add", onBios, next = !hasBios)
        Spacer(Modifier.height(12.dp))
        SetupStep(
            2, "Add a game",
            "Tap one below, or get them from your library",
            anyReady, "Library", onLibrary,
            next = hasBios && !anyReady)
    }
}
