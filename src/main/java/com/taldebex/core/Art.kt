package com.taldebex.core

/** Artwork kinds, each kept in its own folder. */
enum class Art(val folder: String) {
    /**
     * Each kind is kept in its own folder, so folder names must stay distinct.
     */
    TITLE("Named_Titles"),
    SNAP("Named_Snaps"),
    BOXART("Named_Boxarts"),
}
