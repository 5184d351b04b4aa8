package com.taldebex.core

import kotlinx.serialization.Serializable

// A game's ROM set: its name, optional parent set, base name, display title and the files it
// is made of. Files marked optional are left out of `required`.
@Serializable
data class RomSet(
    val name: String,
    val parent: String? = null,
    val base: String,
    val title: String,
    val files: List<RomFile>,
) {
    /**
     * Recomputed on each read and, having no backing field, never serialized.
     */
    val required: List<RomFile> get() = files.filter { !it.optional }
}
