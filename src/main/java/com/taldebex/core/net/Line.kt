package com.taldebex.core.net

import java.io.IOException

/**
 * Client-side connection handle: a [link] to the server plus the match slot ([id])
 * and the display [name] we announced. With [faults] set, sends and receives pass through its
 * stall and drop simulation.
 */
class Line(
    val link: Link,
    @Volatile var id: Int,
    @Volatile var name: String,
    private val faults: Faults? = null,
) {
    /** Monotonic stamp ([System.nanoTime]) of the last time the link was heard from. */
    @Volatile var lastHeard: Long = System.nanoTime()

    /**
     * Errors from closing are captured in the Result, not thrown.
     */
    fun close(): Result<Unit> = runCatching { link.close() }

    fun send(vararg messages: Pair<Byte, ByteArray>) {
        faults?.let {
            it.waitWhileStalled { link.isClosed }
            // A dropped send returns without touching the link, so the caller sees no error.
            if (it.drops) return
        }
        link.send(*messages)
    }

    fun send(
        type: Byte,
        payload: ByteArray = ByteArray(0),
    ) = send(type to payload)

    @Throws(IOException::class)
    fun receive(): Pair<Byte, ByteArray> {
        // Receives can stall but are never dropped.
        faults?.waitWhileStalled { link.isClosed }
        return link.receive()
    }
}
