/*
 * Each mode pairs a long label, a width-to-height ratio and a short tag; for example, WIDE gives
 * 16/9, about 1.78.
 */
package com.taldebex

// How the game fits the screen.
enum class ScreenMode(val label: String, val aspect: Float?, val short: String) {
    ORIGINAL("Original shape, no stretch", 4f / 3f, "4:3"),
    SLIGHT("A little wider, small gaps at the sides", 3f / 2f, "Slightly wide"),
    WIDE("Widescreen, a little stretched", 16f / 9f, "16:9"),
    /**
     * Only this mode has a null aspect, so it sets no fixed ratio.
     */
    FULL("The whole screen, most stretch", null, "Full"),
}
