package com.taldebex.core.online

import java.io.IOException

/**
 * A failure of the online service that can be shown to a player.
 *
 * [Offline] is "your network dropped", [Refused] is the server saying no, [Paused] is the
 * server being down on purpose.
 */
sealed class OnlineError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * The code may be null; the status is kept either way.
     */
    class Refused(val status: Int, val code: String?, message: String) : OnlineError(message)
    /**
     * The cause's message goes into the text and the cause itself is kept.
     */
    class Offline(cause: IOException) : OnlineError("No connection: ${cause.message}", cause)
    class Paused(val status: Int, message: String) : OnlineError(message)
}
