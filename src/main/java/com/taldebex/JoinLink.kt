package com.taldebex

import android.content.Context
import android.net.Uri

// --- Friend invite deep link -------------------------------------------------
//
// Invites share a link to a join.html redirect page or the kidarcade://join scheme.

/** The invite link for a room code. */
fun joinLink(code: String): String =
    "https://kidarcade.example/90s-kid-arcade/join.html?code=${code.uppercase().filter { it.isLetterOrDigit() }}"

/**
 * Pull a room code out of a join deep link. Accepts the https redirect and the raw
 * kidarcade://join scheme; the code must be six letters or digits.
 */
fun codeFromLink(uri: Uri?): String? {
    if (uri == null) return null
    val ours = (uri.scheme == "https" && uri.host == "kidarcade.example" &&
        (uri.path?.endsWith("/join.html") == true)) ||
        (uri.scheme == "kidarcade" && uri.host == "join")
    if (!ours) return null
    // getQueryParameter throws on opaque URIs. Normalizing turns "ab-c12-3" into "ABC123", and any
    // length other than 6 gives null.
    return runCatching { uri.getQueryParameter("code") }.getOrNull()
        ?.uppercase()?.filter { it.isLetterOrDigit() }?.takeIf { it.length == 6 }
}

/** The build this app runs, sent in a room's handshake and with problem reports. */
fun emulatorBuild(context: Context): String = BuildConfig.VERSION_NAME
