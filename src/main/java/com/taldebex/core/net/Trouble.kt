/*
 * Walks a throwable and then each of its causes, matching exception types or platform error text
 * in the message, and returns the advice for the first match. Outer exceptions win over their
 * causes.
 */
package com.taldebex.core.net

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// Turns a connection failure into advice a player can act on, or null when nothing in the cause
// chain is recognised.
fun explainConnectionTrouble(e: Throwable): String? {
    var cause: Throwable? = e
    while (cause != null) {
        // A null message becomes empty, so only the type checks can match.
        val detail = cause.message ?: ""
        when {
            // An unreachable host is tested first, so a message naming both it and a timeout gets
            // the hotspot advice.
            cause is NoRouteToHostException ||
                detail.contains("EHOSTUNREACH") ||
                detail.contains("No route to host") ->
                return "This Wi-Fi doesn't let phones reach each other (office, campus and public Wi-Fi " +
                    "often don't). Play on a hotspot instead: one phone turns its hotspot on, " +
                    "and the others join it."
            detail.contains("ENETUNREACH") || detail.contains("Network is unreachable") ->
                return "This phone isn't on a Wi-Fi network. Join the host's Wi-Fi or hotspot first."
            // Refusal text counts only on a ConnectException; elsewhere it falls through to later
            // checks.
            cause is ConnectException &&
                (detail.contains("ECONNREFUSED") || detail.contains("refused")) ->
                return "Nobody is hosting there any more. Check the key, or ask the host to open the room again."
            cause is SocketTimeoutException || detail.contains("ETIMEDOUT") ||
                detail.contains("timed out") ->
                return "The host's phone didn't answer. Check that both phones are on the same Wi-Fi or " +
                    "hotspot, and that the host's screen is on."
            cause is UnknownHostException ->
                return "That address can't be found. Check the key."
        }
        // A cause that is the throwable itself ends the walk rather than looping forever.
        cause = cause.cause?.takeIf { it !== cause }
    }
    return null
}
