package com.taldebex.core.online

/** The longest name [cleanName] keeps. */
const val NAME_MAX = 24

/**
 * Icons are numbered 0 until this; [Account.edit] rejects others and server values are clamped.
 */
const val PROFILE_ICONS = 16

/** Folds whitespace runs to one space, trims, and caps the length at [NAME_MAX]. */
fun cleanName(name: String) = name.replace(Regex("\\s+"), " ").trim().take(NAME_MAX).trim()

/** A friend code as shown to players: groups of four, "K7PX3MQ2" as "K7PX 3MQ2". */
fun prettyFriendCode(code: String): String = code.chunked(4).joinToString(" ")
