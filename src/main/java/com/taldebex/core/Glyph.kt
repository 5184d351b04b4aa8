package com.taldebex.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * hold may be null; each entry in heads is its own list of points.
 */
data class Glyph(
    val line: List<Pt>,
    val heads: List<List<Pt>>,
    val hold: Pt?,
)

/** A point in glyph or HUD coordinates. */
data class Pt(val x: Float, val y: Float)

/**
 * Motion-trail geometry for command glyphs.
 *
 * Maps a motion-input command (e.g. "2A", "2226C") to a trail of points in a
 * 48×48 viewbox, plus an arrowhead; a command whose legs all share one direction
 * gets a double head.
 *
 * Pure math only; callers draw the Pt/Glyph this produces.
 */

private const val C = 24f   // glyph centre
private const val R = 17f   // glyph radius

// 8-direction compass in degrees (y down). 5 (neutral) has no entry.
private val ANGLE = mapOf(6 to 0, 3 to 45, 2 to 90, 1 to 135, 4 to 180, 7 to 225, 8 to 270, 9 to 315)

/**
 * Rounds to one decimal, so 23.46 becomes 23.5.
 */
private fun round1(v: Double): Float = (v * 10).roundToInt() / 10f

private fun radiusAt(n: Int, i: Int): Float {
    // Longer trails spiral inward: for n > 3 the radius falls linearly from R to 0.58R at the last
    // point (about 9.9).
    val k = if (n > 3) 1f - 0.42f * i / (n - 1) else 1f
    return k * R
}

private fun pointAt(deg: Double, r: Float): Pt {
    val rad = PI * deg / 180
    return Pt(round1(C + cos(rad) * r), round1(C + sin(rad) * r))
}

/** The motion part of a command as a point trail. Empty for sequences. */
fun motionPoints(command: String): List<Pt> {
    val parts = parseCommand(command)
    if (parts.isSequence) return emptyList()
    // Drop neutral and collapse consecutive repeats of the same direction.
    val dirs = parts.parts.mapNotNull { p ->
        if (p.dir == 5) null else p.dir
    }.fold(emptyList<Int>()) { acc, d -> if (acc.lastOrNull() == d) acc else acc + d }
    if (dirs.isEmpty()) return emptyList()
    val n = dirs.size

    if (n == 1) {
        val a = ANGLE.getValue(dirs[0]).toDouble()
        // A single direction is drawn as a straight stroke from the opposite side at 0.55R through
        // the centre to full radius.
        return listOf(pointAt(a + 180, R * 0.55f), pointAt(a, R))
    }

    val pts = mutableListOf(pointAt(ANGLE.getValue(dirs[0]).toDouble(), radiusAt(n, 0)))
    for (i in 1 until n) {
        val a0 = ANGLE.getValue(dirs[i - 1])
        // Turn normalised to [-180, 180): going from 6 to 8 gives -90, the shorter way round. A
        // reversal gives -180.
        val delta = (((ANGLE.getValue(dirs[i]) - a0 + 540) % 360) - 180).toDouble()
        val r0 = radiusAt(n, i - 1)
        val r1 = radiusAt(n, i)
        if (abs(delta) == 180.0) {
            pts += pointAt(ANGLE.getValue(dirs[i]).toDouble(), r1) // clean reversal
        } else {
            // One point per 15 degrees, so a 90-degree turn adds 6 points. Repeats are collapsed
            // beforehand, so every turn is at least 45 degrees.
            val steps = max(1, (abs(delta) / 15.0).roundToInt())
            for (k in 1..steps) {
                val t = k.toFloat() / steps
                pts += pointAt(a0 + delta * t, r0 + (r1 - r0) * t)
            }
        }
    }
    return pts
}

/**
 * Fit points to a centred box that fills the viewbox (origin at top-left, y down),
 * margin `pad`. The scale is capped so trails smaller than 12 units are not blown up further.
 */
private fun fit(pts: List<Pt>, pad: Float = 9f): List<Pt> {
    val mnX = pts.minOf { it.x }
    val mxX = pts.maxOf { it.x }
    val mnY = pts.minOf { it.y }
    val mxY = pts.maxOf { it.y }
    // With pad 9 the trail spans 30 units. Spans under 12 count as 12, capping k at 2.5.
    val k = (48f - 2f * pad) / max(max(mxX - mnX, mxY - mnY), 12f)
    val ox = C - (mnX + mxX) / 2f * k
    val oy = C - (mnY + mxY) / 2f * k
    return pts.map { Pt(round1((it.x * k + ox).toDouble()), round1((it.y * k + oy).toDouble())) }
}

/**
 * The trail fitted to the viewbox with a chevron arrowhead at its end.
 *
 * A command whose non-neutral legs all share one direction gets a double head.
 * If the first leg is a charge, the trail's start point is marked as the hold point.
 */
fun motionGlyph(command: String): Glyph? {
    val raw = motionPoints(command)
    // Sequences and all-neutral commands give no heading, so no glyph.
    if (raw.size < 2) return null
    val pts = fit(raw)
    val a = pts[pts.size - 2]
    val b = pts[pts.size - 1]
    val ang = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())
    val s = 6.0 // fixed arrowhead size

    // All non-neutral legs in the same direction -> double head.
    val parts = parseCommand(command).parts.filter { it.dir != 5 }
    // Counts parts before collapsing, so "22A" gets a double head even though its trail is a
    // single stroke.
    val isEx = parts.size >= 2 && parts.all { it.dir == parts.first().dir }

    // Mark the start point when the first part is a charge.
    val chargeStart = parts.firstOrNull()?.takeIf { it.charge }?.let { pts.first() }

    fun head(back: Double): List<Pt> {
        // Wing half-angle in radians, about 31.5 degrees.
        val al = 0.55
        // back pulls the tip back along the last segment; the second head sits 7 units behind.
        val tip = Pt(round1(b.x - back * cos(ang)), round1(b.y - back * sin(ang)))
        fun wing(off: Double): Pt {
            val ag = ang + off
            return Pt(round1(tip.x - s * cos(ag)), round1(tip.y - s * sin(ag)))
        }
        return listOf(wing(al), tip, wing(-al))
    }
    val arrow = if (isEx) listOf(head(0.0), head(7.0)) else listOf(head(0.0))
    return Glyph(pts, arrow, chargeStart)
}

/**
 * `count` points on a circle of `radius`, starting at `from` degrees and advancing by
 * `step` degrees (counter-clockwise, y down). Coordinates are rounded to whole units.
 */
fun arcPositions(count: Int, radius: Float, from: Float, step: Float): List<Pt> {
    return (0 until count).map { i ->
        val a = (from + i * step) * PI / 180
        // Y is negated for y-down, so a positive step turns counter-clockwise on screen. Points
        // are relative to the origin, not to C.
        Pt((cos(a) * radius).roundToInt().toFloat(), (-sin(a) * radius).roundToInt().toFloat())
    }
}

/** Clamp a value into [lo, hi]. */
fun clampF(v: Float, lo: Float, hi: Float): Float = min(max(v, lo), hi)

/**
 * Which of the 8 motion directions the y-down offset (dx, dy) points at,
 * nearest of the 8. Inside `deadzone` the result is 5 (neutral).
 */
fun angleToDir(dx: Float, dy: Float, deadzone: Float): Int {
    // Squares are compared, so a point exactly on the deadzone radius still gets a direction.
    if (dx * dx + dy * dy < deadzone * deadzone) return 5 // neutral
    // Invert Y to feed the math-convention atan2.
    var deg = atan2(-dy.toDouble(), dx.toDouble()) * 180 / PI       // math angle: 0 right, 90 up
    deg = (deg + 360) % 360
    // The % 8 catches angles near 360: 350 degrees rounds to index 8, which wraps to 0 (right).
    val sec = ((deg / 45).roundToInt()) % 8       // octant index, with rounding
    // index back to direction id: 0 right6, 1 up-right9, 2 up8, 3 up-left7, 4 left4, 5 down-left1,
    //             6 down2, 7 down-right3
    return intArrayOf(6, 9, 8, 7, 4, 1, 2, 3)[sec]
}
