/*
 * Renders a circular profile avatar from an integer choice. ProfileIcon wraps the number into the
 * icon range and derives a palette colour, a shape index and a filled or outlined style from it,
 * then clips, fills and borders a circle. A canvas inside the padded circle calls drawShape, which
 * gives every shape in fractions of the canvas width and height, so one set of numbers serves
 * every size.
 */
package com.taldebex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldebex.core.online.PROFILE_ICONS
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// A shape icon drawn on a canvas inside a circle, picked by number.
@Composable
fun ProfileIcon(icon: Int, size: Dp, modifier: Modifier = Modifier, ring: Color? = null) {
    // The second modulo keeps negative input in range, because Kotlin's % takes the dividend's
    // sign: -1 becomes ((-1 % N) + N) % N = N - 1.
    val tag = ((icon % TOTAL_ICONS) + TOTAL_ICONS) % TOTAL_ICONS
    // Sixteen icons: the colour cycles through the four palette colours, the shape
    // comes from tag % 8, and the upper eight are drawn on a filled background.
    val color = ICON_COLORS[tag % ICON_COLORS.size]
    // Example: tag 9 gives red (9 % 4 = 1), shape 1 and a filled background.
    val filled = tag >= 8
    // A given ring colour gets a thicker outline; without one the outline is thin,
    // in the icon colour, faded to half alpha when the icon isn't filled.
    val ringWidth = if (ring == null) 1.dp else 2.dp
    val ringColor = ring ?: if (filled) color else color.copy(alpha = 0.5f)
    val ringed = modifier
        .size(size)
        .clip(CircleShape)
        .background(if (filled) color else Palette.bg)
        .border(ringWidth, ringColor, CircleShape)
        .padding(size * 0.22f)
    Box(ringed, contentAlignment = Alignment.TopStart) {
        // On a filled background the shape is drawn in onGold, because the icon colour would match
        // the background.
        Canvas(Modifier.fillMaxSize()) { drawShape(tag % SHAPES, if (filled) onGold else color) }
    }
}

private val ICON_COLORS = listOf(Palette.gold, Palette.red, Palette.green, Palette.blue)
private const val SHAPES = 8

/**
 * Shapes 0 to 6 have their own branches, and any other index, here only 7, gets the ring with a
 * bar.
 */
private fun DrawScope.drawShape(shape: Int, color: Color) {
    val w = size.width
    val h = size.height
    when (shape) {
        0 -> { // star
            val path = Path()
            // Ten vertices alternate between outer radius 0.5 and inner radius 0.21, 36 degrees
            // apart, starting straight up; vertex 0 lands at (0.5, 0.03) because the centre sits
            // at y 0.53.
            repeat(10) {
                val r = if (it % 2 == 0) 0.5f else 0.21f
                val a = -PI / 2 + it * PI / 5
                val p = at(w, h, 0.5f + r * cos(a).toFloat(), 0.53f + r * sin(a).toFloat())
                if (it == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            drawPath(path, color)
        }
        // A six-vertex zigzag from the top edge at x 0.58 down to the bottom edge at x 0.38 and
        // back.
        1 -> drawPath(poly(w, h, 0.58f to 0f, 0.15f to 0.58f, 0.46f to 0.58f,
            0.38f to 1f, 0.85f to 0.38f, 0.53f to 0.38f), color)
        // Three peaks at y 0.25, 0.15 and 0.25 over a flat base at y 0.85.
        2 -> drawPath(poly(w, h, 0.05f to 0.25f, 0.30f to 0.55f, 0.50f to 0.15f,
            0.70f to 0.55f, 0.95f to 0.25f, 0.85f to 0.85f, 0.15f to 0.85f), color)
        3 -> drawPath(Path().apply { // heart
            moveTo(w * 0.5f, h * 0.92f)
            // The lobes mirror each other about x 0.5, and control points at -0.02 and 1.02 of the
            // width push them out to the edges.
            cubicTo(w * 0.05f, h * 0.6f, w * -0.02f, h * 0.25f, w * 0.27f, h * 0.12f)
            cubicTo(w * 0.4f, h * 0.07f, w * 0.48f, h * 0.17f, w * 0.5f, h * 0.27f)
            cubicTo(w * 0.52f, h * 0.17f, w * 0.6f, h * 0.07f, w * 0.73f, h * 0.12f)
            cubicTo(w * 1.02f, h * 0.25f, w * 0.95f, h * 0.6f, w * 0.5f, h * 0.92f)
            close()
        }, color)
        4 -> drawPath(poly(w, h, 0.5f to 0f, 0.92f to 0.5f, 0.5f to 1f, 0.08f to 0.5f), color)
        5 -> drawPath(Path().apply { // flame
            moveTo(w * 0.5f, 0f)
            cubicTo(w * 0.75f, h * 0.3f, w * 0.95f, h * 0.5f, w * 0.85f, h * 0.75f)
            cubicTo(w * 0.78f, h * 0.95f, w * 0.6f, h * 1f, w * 0.5f, h * 1f)
            cubicTo(w * 0.4f, h * 1f, w * 0.22f, h * 0.95f, w * 0.15f, h * 0.75f)
            cubicTo(w * 0.08f, h * 0.55f, w * 0.25f, h * 0.4f, w * 0.33f, h * 0.3f)
            // These last curves cut in to (0.45, 0.55), leaving a notch before the path rises back
            // to the tip.
            cubicTo(w * 0.35f, h * 0.45f, w * 0.4f, h * 0.52f, w * 0.45f, h * 0.55f)
            cubicTo(w * 0.42f, h * 0.35f, w * 0.45f, h * 0.15f, w * 0.5f, 0f)
            close()
        }, color)
        6 -> { // round head on a stem and base
            drawCircle(color, radius = w * 0.2f, center = at(w, h, 0.5f, 0.22f))
            drawRect(color, topLeft = at(w, h, 0.44f, 0.3f), size = Size(w * 0.12f, h * 0.45f))
            drawRoundRect(color, topLeft = at(w, h, 0.1f, 0.72f), size = Size(w * 0.8f, h * 0.24f),
                cornerRadius = CornerRadius(w * 0.08f))
        }
        else -> { // ring with a vertical bar
            // The stroke straddles its radius, so its outer edge lies 0.48 + 0.06 = 0.54 of the
            // width from the centre, a little past the canvas and into the padding.
            drawCircle(color, radius = w * 0.48f, center = at(w, h, 0.5f, 0.5f),
                style = Stroke(width = w * 0.12f))
            drawRect(color, topLeft = at(w, h, 0.44f, 0.24f), size = Size(w * 0.12f, h * 0.52f))
        }
    }
}

/**
 * On a 40-pixel-wide canvas, x 0.5 gives 20.
 */
private fun DrawScope.at(w: Float, h: Float, x: Float, y: Float): Offset = Offset(x * w, y * h)

/**
 * Needs at least one point, because pts[0] is read unchecked; the path is then closed back to that
 * point.
 */
private fun poly(w: Float, h: Float, vararg pts: Pair<Float, Float>): Path {
    val p = Path()
    p.moveTo(pts[0].first * w, pts[0].second * h)
    pts.drop(1).forEach { p.lineTo(it.first * w, it.second * h) }
    p.close()
    return p
}

/** The icons a player can pick: as many as the account accepts. */
const val TOTAL_ICONS = PROFILE_ICONS
