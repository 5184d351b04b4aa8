package com.taldebex

/** What the library screen is showing. */
data class LibraryUi(
    val askKey: Boolean,
    val loading: Boolean = false,
    val error: String? = null,
    val rows: List<LibraryRowUi> = emptyList(),
    val busy: Boolean = false,
)
