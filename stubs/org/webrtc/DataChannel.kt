// Stands in for org.webrtc.DataChannel of the Android WebRTC library: a negotiated channel whose
// messages ride the peer connection's loopback socket (PeerConnection.kt), one send to one message.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

class DataChannel internal constructor(private val pc: PeerConnection, private val id: Int) {
    class Init {
        var negotiated = false
        var id = -1
        var ordered = true
        var maxRetransmits = -1
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var observer: Observer? = null
    @Volatile private var state = State.CONNECTING

    /** Bytes handed to [send] and not yet written to the socket. */
    internal val queued = AtomicLong()

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    fun state(): State = state

    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.duplicate().get(bytes)
        return pc.enqueue(this, id, bytes)
    }

    fun bufferedAmount(): Long = queued.get()

    fun close() {
        if (state == State.CLOSED) return
        state = State.CLOSED
    }

    /** Nothing native to free here: a disposed channel is a closed one. */
    fun dispose() = close()

    /** Called on the connection's callback thread. */
    internal fun opened() {
        if (state != State.CONNECTING) return
        state = State.OPEN
        observer?.onStateChange()
    }

    /** Called on the connection's callback thread. */
    internal fun deliver(bytes: ByteArray) {
        if (state != State.OPEN) return
        observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), true))
    }
}
