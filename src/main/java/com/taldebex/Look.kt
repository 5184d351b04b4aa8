package com.taldebex

/**
 * The handful of things a player actually changes, as plain values.
 */
data class Look(
    val screen: ScreenMode,
    val stick: StickMode,
    /** Button size. */
    val size: Float,
    /** Button opacity. */
    val opacity: Float,
    val labelMode: LabelMode,
    val haptics: Boolean,
    val leftHanded: Boolean,
    /** Per-move press timings, in frames. */
    val stepFrames: Int,
    val pressFrames: Int,
    val rapidFire: Boolean = true,
    val sound: Boolean = true,
    /** Game loudness. */
    val volume: Float = 1f,
    /** In-game chat on/off. */
    val chatBubbles: Boolean = true,
    /** Chat filter on/off. */
    val chatFilter: Boolean = true,
    /** Voice chat on/off. */
    val voices: Boolean = true,
    /** Voice loudness. */
    val voiceVolume: Float = 1f,
    val micOpen: Boolean = true,
)
