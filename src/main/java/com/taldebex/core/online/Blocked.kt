package com.taldebex.core.online

/** A blocked user: who, and their face. */
data class Blocked(val id: String, val name: String, val icon: Int)
