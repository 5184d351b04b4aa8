package com.taldebex.core

import kotlin.math.abs

/**
 * Anchors are whole-frame coordinates, not offsets into the strip, so they may lie outside it.
 */
private val KOF97_FACES = PortraitSpec(
    width = 304, x = 1, y = 9, w = 30, h = 28,
    anchors = anchors(
        32, 16, 0xFFFAFF,
        0, 38, 0xFFFAFF,
        32, 32, 0xFF0000,
        13, 38, 0xFFFAFF,
        22, 38, 0xFFFAFF,
    ),
)

/**
 * Shared by the kof2002, kof2005 and kof2002mp rosters.
 */
private val KOF2002_FACES = PortraitSpec(
    width = 304, x = 0, y = 4, w = 32, h = 40,
    anchors = anchors(
        36, 0, 0xFFFAFF,
        0, 47, 0xFFFAFF,
        37, 38, 0xFFFAFF,
        20, 47, 0xFFFAFF,
        37, 17, 0xFFFAFF,
        31, 47, 0xFFFAFF,
        10, 46, 0xFFFAFF,
        37, 8, 0xFFFAFF,
    ),
)

private val SF3_FACES = PortraitSpec(
    width = 384, x = 4, y = 25, w = 30, h = 21,
    anchors = anchors(
        6, 17, 0xF6FAF6,
        38, 43, 0xD5E2E6,
        33, 17, 0xF6FAF6,
        43, 28, 0xD5E2EE,
        19, 23, 0xA4AAC5,
        43, 17, 0xF6FAF6,
        35, 34, 0xD5E2E6,
        35, 25, 0xD5E2E6,
    ),
)

private val MVSC_FACES = PortraitSpec(
    width = 384, x = 1, y = 15, w = 30, h = 30,
    anchors = anchors(
        0, 14, 0x00EEFF,
        29, 14, 0x00EEFF,
        2, 45, 0x00EEFF,
        35, 17, 0x0099CD,
        32, 31, 0x00AACE,
        22, 49, 0xFFFFFF,
    ),
)

/**
 * Also matched on the select screen; its fight screen is checked with fightHud's anchors instead.
 */
private val DOUBLE_DRAGON_FACES = PortraitSpec(
    width = 320, x = 36, y = 16, w = 62, h = 62, selectScreen = true,
    anchors = anchors(
        130, 140, 0xEEEEEE,
        21, 204, 0xE6CA62,
        237, 204, 0xE6CA62,
        164, 205, 0xEEEEEE,
        58, 142, 0xE6CA62,
        92, 204, 0xE6CA62,
        17, 159, 0xE6CA62,
    ),
)

/** Pixels Double Dragon's fight screen shows. */
private val DOUBLE_DRAGON_FIGHT = anchors(
    11, 6, 0xB49141,
    42, 10, 0xD5AE52,
    302, 14, 0xB49141,
    251, 18, 0xB49141,
)

/** Anchors from flat triples of x, y and colour. */
private fun anchors(vararg a: Int): List<Anchor> =
    List(a.size / 3) { Anchor(a[it * 3], a[it * 3 + 1], a[it * 3 + 2]) }

/** The painted pixels a fight screen shows, for the rosters that have them. */
fun fightHud(roster: String?): List<Anchor>? = when (roster) {
    "doubledr" -> DOUBLE_DRAGON_FIGHT
    else -> null
}

/**
 * Unlike showing, anchors are never mirrored and no strip height is checked. An anchor below the
 * picture fails the match rather than throwing. Only red, green and blue are compared; alpha is
 * ignored.
 */
fun shows(picture: Picture, anchors: List<Anchor>, width: Int) =
    picture.width == width && anchors.all { a ->
        a.y < picture.height && close(picture.at(a.x, a.y), a.rgb)
    }

/** Are the two colours within 24 of each other in each of red, green and blue? */
internal fun close(argb: Int, rgb: Int): Boolean =
    intArrayOf(16, 8, 0).all { k -> abs((argb shr k and 0xFF) - (rgb shr k and 0xFF)) <= PortraitSpec.TOLERANCE }

/** The portrait spec for a roster, or null if it has none. */
fun portraitSpec(roster: String?): PortraitSpec? = when (roster) {
    "kof97", "kof97plus" -> KOF97_FACES
    "kof2002", "kof2005", "kof2002mp" -> KOF2002_FACES
    "sfiii3" -> SF3_FACES
    "mvsc" -> MVSC_FACES
    "doubledr" -> DOUBLE_DRAGON_FACES
    else -> null
}
