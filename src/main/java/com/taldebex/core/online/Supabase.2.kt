package com.taldebex.core.online

/**
 * Plain-language message for an online failure.
 *
 * For some refusal codes the server's own message is shown as-is; other failures
 * get a generic sentence.
 */
fun explainOnline(e: Throwable): String = when (e) {
    is OnlineError.Offline ->
        "No internet right now. Your profile shows from this phone and syncs when you're back online."
    is OnlineError.Paused ->
        "Online is paused for now: the free server's limit was reached. Nearby play still works. Try again later."
    is OnlineError.Refused -> when (e.code) {
        // The server's message for these codes is shown as-is.
        "22023", "53400", "P0002" -> e.message ?: ""
        "anonymous_provider_disabled" -> "Guest sign-in is switched off on the server."
        else -> "The server said no (" + e.status + "): " + e.message
    }
    else -> "Something went wrong: " + e.message
}
