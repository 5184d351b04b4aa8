package com.taldebex.core

/** A pixel that must show [rgb] at ([x], [y]). */
data class Anchor(val x: Int, val y: Int, val rgb: Int)

/** One game's portraits: where they sit on the screen, and the painted pixels any frame showing them has. */
class PortraitSpec(
    /** The game's width. */
    val width: Int,
    /** Where the portrait strip starts. */
    val x: Int,
    val y: Int,
    /** One portrait. */
    val w: Int,
    /** One portrait. */
    val h: Int,
    /** Pixels any frame showing portraits has. */
    val anchors: List<Anchor>,
    /** Whether the portraits are shown on the select screen. */
    val selectScreen: Boolean = false,
) {
    /** Are the portraits there? On side 1 the anchors are mirrored. */
    fun showing(frame: Picture, side: Int): Boolean {
        // Only frames exactly the game's width and tall enough for the strip can match.
        if (frame.width != width || frame.height < y + h) return false
        return anchors.all { a ->
            val px = if (side == 0) a.x else width - 1 - a.x
            a.y < frame.height && close(frame.at(px, a.y), a.rgb)
        }
    }

    /**
     * The strip facing [side], row by row from the top left, each `0xAARRGGBB`: a crop, nothing
     * more. No resizing, and not a pixel of the cabinet's own colouring changed.
     */
    fun crop(frame: Picture, side: Int): IntArray {
        // Side 1's strip mirrors side 0's: 304 - 1 - 30 = 273, spanning columns 273..302 against
        // 1..30.
        val left = if (side == 0) x else width - x - w
        return IntArray(w * h) { i ->
            val cx = i % w
            // Side 1 columns are read right to left, so that strip comes out flipped.
            val px = left + if (side == 0) cx else w - 1 - cx
            frame.at(px, y + i / w)
        }
    }

    companion object {
        const val TOLERANCE = 24
    }
}
