package com.taldebex.core.net

import java.io.IOException

/**
 * A signaling channel.
 */
interface Signaling {
    /** This end's id. */
    val self: String

    /**
     * Sends one message to the other end.
     * @throws IOException when sending fails.
     */
    @Throws(IOException::class)
    fun send(signal: Signal)

    /** Registers the handler for messages from the other end. */
    fun listen(handler: (Signal) -> Unit)

    /** Closes this end of the channel. */
    fun close()
}
