package com.taldebex

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

// A slanted cut. left and right are given in dp and handed to slantPath in pixels.
class Slant(
    private val left: Dp,
    private val right: Dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The conversion uses the density passed to each call, so one Slant fits any screen. For
        // example, 8dp at density 2 gives 16px.
        val l = with(density) { left.toPx() }
        val r = with(density) { right.toPx() }
        return Outline.Generic(slantPath(size, l, r))
    }
}
