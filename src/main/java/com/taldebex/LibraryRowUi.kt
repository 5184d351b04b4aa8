package com.taldebex

import com.taldebex.core.Game

/** One game row on screen — what it is, how it's labelled, and its current state. */
data class LibraryRowUi(
    val file: String,
    val title: String,
    val detail: String,
    val state: RowState,
    /** The game behind the row, or null when there is none. */
    val game: Game? = null,
    /** The ROM set shown beside the title, or null when there is none. */
    val set: String? = null,
)
