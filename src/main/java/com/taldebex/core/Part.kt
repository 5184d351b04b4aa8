package com.taldebex.core

/** One direction of a command; [charge] marks a charge input. */
data class Part(val dir: Int, val charge: Boolean)
