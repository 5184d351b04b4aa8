package com.taldebex

// Size of the full HUD layout in dp, and the limits of the scale used to fit it.
private const val FULL_WIDTH_DP = 560f
private const val FULL_HEIGHT_DP = 411f
/**
 * At the 0.6 floor, the 560 x 411 dp layout shrinks to 336 x 246.6 dp.
 */
private const val MIN_FIT = 0.6f
private const val MAX_FIT = 1.35f
