package com.taldebex.core

/** One input frame: a direction and the pressed buttons. */
data class Frame(val dir: Int, val buttons: String)
