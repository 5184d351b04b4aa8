/*
 * Renders one of four pages for the Page value it is given. Actions on those pages become writes
 * to the MutableState flags and MainActivity fields passed in at construction: opening a page sets
 * its flag to true, and backing out sets it to false. Each callback is wrapped in remember, keyed
 * on what it captures, so the same lambda instance survives recompositions until a key changes. On
 * the home page a pending invite from inviteState is shown as a card, and joining or dismissing it
 * records the invite id in seenInvites and clears the state.
 */
package com.taldebex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.taldebex.MainActivity.Page
import com.taldebex.MainActivity.Pick
import com.taldebex.core.Game
import com.taldebex.core.online.Invite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the page for the current state: profile, library, two-player, or the home screen.
 * The home page also hosts the friend-invite card.
 */
class HomePageContent(
    private val profilePageState: MutableState<Boolean>,
    private val activity: MainActivity,
    private val libraryState: MutableState<Boolean>,
    private val twoPlayerState: MutableState<Boolean>,
    private val ui: HomeUi,
    private val hasBios: Boolean,
    private val sets: Map<String, String>,
    private val hero: Game,
    private val askState: MutableState<Pick>,
    private val removeState: MutableState<Game?>,
    private val inviteState: MutableState<Invite?>,
    private val seenInvites: MutableSet<Long>,
) {
    /**
     * Must be called from composition, and each call draws only the branch matching the given
     * page.
     */
    @Composable
    operator fun invoke(page: Page) {
        when (page) {
            Page.PROFILE -> ProfileDialog(onBack = remember(profilePageState) {
                { profilePageState.value = false }
            })
            // Leaving the library clears its flag and also increments activity.refresh, so
            // anything reading that counter sees a new value once the library closes.
            Page.LIBRARY ->
                LibraryPage(
                    activity.roms,
                    hasBios,
                    onBack = remember(libraryState, activity) { { libraryState.value = false; activity.refresh++ } },
                    onPlay = remember(activity) { { game, _ -> activity.play(game) } },
                )
            // Backing out clears any pending linkCode along with the flag, so a room code set by
            // an accepted invite does not outlive this page.
            Page.MULTIPLAYER ->
                MultiplayerPage(
                    pendingCode = activity.linkCode,
                    onBack = remember(twoPlayerState, activity) { { twoPlayerState.value = false; activity.linkCode = null } },
                    onPlay =
                        remember(twoPlayerState, activity) {
                            { game ->
                                twoPlayerState.value = false
                                // The flag is cleared before play is called, so this page is
                                // already marked closed when the game starts; unlike the library's
                                // call, this one passes true.
                                activity.play(game, true)
                            }
                        },
                )
            Page.HOME ->
                Box(Modifier, contentAlignment = Alignment.TopStart) {
                    // The hero and tapped games both go through open with the same sets, hasBios
                    // and askState; the hero lambda also captures hero, so hero is among its keys.
                    HomeScreen(
                        ui,
                        onTwoPlayer = remember(twoPlayerState) { { twoPlayerState.value = true } },
                        onLibrary = remember(libraryState) { { libraryState.value = true } },
                        onBios = remember { { askState.value = Pick.Bios } },
                        onHero = remember(hasBios, sets, activity, hero) {
                            { open(sets, activity, hasBios, askState, hero) }
                        },
                        onGame = remember(hasBios, sets, activity) {
                            { g: Game -> open(sets, activity, hasBios, askState, g) }
                        },
                        onLongGame =
                            remember(sets) {
                                { g: Game ->
                                    if (sets[g.id] != null) {
                                        // Removal is offered only for games that have an entry in
                                        // sets; a long press on any other game does nothing.
                                        removeState.value = g
                                    }
                                }
                            },
                        onProfile = remember(profilePageState) { { profilePageState.value = true } },
                    )
                    // Reading inviteState.value here subscribes this composition to it, so
                    // clearing it in either handler removes the card on the next recomposition.
                    val inv = inviteState.value
                    if (inv != null) {
                        // anchored to the bottom, clear of the navigation bar, at most 520dp wide
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .navigationBarsPadding()
                                .padding(16.dp)
                                .widthIn(max = 520.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Only the single current invite is passed, as a one-item list, and
                            // busy is always false.
                            InviteCards(
                                listOf(inv),
                                busy = false,
                                onJoin =
                                    remember(seenInvites, activity) {
                                        { invite: Invite ->
                                            seenInvites.add(invite.id)
                                            // Clearing the state hides the card at once, and the
                                            // join itself then runs on the IO dispatcher so the UI
                                            // thread does not wait for it.
                                            inviteState.value = null
                                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                                joinInviteRoom(activity, invite)
                                            }
                                            // launch returns without waiting, so linkCode is set
                                            // to the room right away, possibly before
                                            // joinInviteRoom has finished.
                                            activity.linkCode = invite.room
                                        }
                                    },
                                onDismiss =
                                    remember(seenInvites, activity) {
                                        { invite: Invite ->
                                            seenInvites.add(invite.id)
                                            inviteState.value = null
                                            // The card is hidden locally first, and the dismissal
                                            // is then sent on IO within the activity's
                                            // lifecycleScope, which cancels the call if the
                                            // activity is destroyed.
                                            activity.lifecycleScope.launch(Dispatchers.IO) { dismissInvite(activity, invite) }
                                        }
                                    },
                            )
                        }
                    }
                }
        }
    }
}
