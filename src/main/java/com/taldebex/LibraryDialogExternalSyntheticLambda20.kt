package com.taldebex

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one dialog call, so the same call can be run again later with identical
 * values.
 */
class LibraryDialogExternalSyntheticLambda20(
    private val ui: LibraryUi,
    private val name: String,
    private val onNameChange: (String) -> Unit,
    private val label: String,
    private val onLabelChange: (String) -> Unit,
    private val enabled: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onAction: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onClose: () -> Unit,
    private val value: Int,
    private val otherValue: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored fields in declaration order. Composer and changed come from the caller on
     * each call, not from stored state.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = libraryDialogLambda(this.ui, this.name, this.onNameChange, this.label, this.onLabelChange, this.enabled, this.onConfirm, this.onCancel, this.onDismiss, this.onAction, this.onSelect, this.onRetry, this.onClose, this.value, this.otherValue, composer, changed)
}
