/*
 * Builds a Look from seventeen Prefs values, passed by position.
 */
package com.taldebex

fun Prefs.look() = Look(
    screen, stick, size, opacity, labelMode, haptics, leftHanded, stepFrames, pressFrames, rapidFire,
    soundOn, volume, chatBubbles, chatFilter, voices, voiceVolume, micOpen,
)
