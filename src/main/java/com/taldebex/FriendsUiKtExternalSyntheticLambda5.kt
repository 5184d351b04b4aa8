package com.taldebex

import androidx.compose.runtime.Composer

/** Composable content lambda for the Friends page, holding everything it captured. */
class FriendsUiKtExternalSyntheticLambda5(
    private val ui: FriendsUi,
    private val busy: Boolean,
    private val note: String?,
    private val onAdd: Function1<*, *>,
    private val onRefresh: Function0<*>,
    private val onPinClear: Function0<*>,
    private val pin: Function2<*, *, *>,
    private val onCloseInvite: Function1<*, *>,
    private val onInvite: Function1<*, *>,
    private val onRemove: Function1<*, *>,
    private val changed: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Forwards every captured value, then the composer and `force`, to the page's content function
     * in one fixed order that must match its parameters.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        `lambdaContent$lambda$9`(ui, busy, note, onAdd, onRefresh, onPinClear, pin, onCloseInvite, onInvite, onRemove, changed, composer, force)
}
