package com.taldebex

// How the on-screen stick is placed and shown.
enum class StickMode(
    val label: String,
    val short: String,
) {
    /**
     * label holds the long description and short holds the brief name.
     */
    FLOATING("Appears under your thumb, anywhere on the left", "Floating"),
    FIXED("Always in the same place", "Fixed"),
    HIDDEN("Works the same, but isn't drawn", "Hidden"),
}
