package com.taldebex.core

/** An image: pixels, row by row from the top left, each `0xAARRGGBB`. */
class Picture(val width: Int, val height: Int, val pixels: IntArray) {
    /**
     * Extra pixels past width * height are allowed and never read.
     */
    init { require(pixels.size >= width * height) { "${pixels.size} pixels for $width x $height" } }
    /**
     * Row-major: (2, 1) in a 4-wide picture is index 6.
     */
    fun at(x: Int, y: Int) = pixels[y * width + x]
}
