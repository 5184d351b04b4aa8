/*
 * Packages the Friends page's data and callbacks into a function object taking a composer and an
 * Int, so the page can be entered again later; invoke hands every captured value, plus both
 * arguments, unchanged to restartFriendsPage.
 */
package com.taldebex

import androidx.compose.runtime.Composer

/** Composable content lambda for the Friends page, holding everything it captured. */
class FriendsPageRestart(
    private val ui: FriendsUi,
    private val busy: Boolean,
    private val note: String?,
    private val onAdd: Function1<*, *>,
    private val onRefresh: Function0<*>,
    private val onShareCode: Function0<*>,
    private val onAnswer: Function2<*, *, *>,
    private val onDismissInvite: Function1<*, *>,
    private val onJoinInvite: Function1<*, *>,
    private val onRemove: Function1<*, *>,
    private val changed: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, force: Int): Any? =
        restartFriendsPage(ui, busy, note, onAdd, onRefresh, onShareCode, onAnswer, onDismissInvite, onJoinInvite, onRemove, changed, composer, force)
}
