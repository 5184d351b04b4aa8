// Stand-in for com.swordfish.libretrodroid.LibretroDroid, the JNI statics of the LibretroDroid
// fork (netplay lockstep, freeze, net state, RAM reads). It drives the plain StandInCore instead
// of a libretro core.
package com.swordfish.libretrodroid

import java.nio.ByteBuffer

object LibretroDroid {

    /** The running machine; one at a time, as with the native library. */
    @Volatile internal var core: StandInCore? = null

    @Volatile private var frozen = false

    // Netplay: lockstep inputs by seat and frame; a frame runs when every active seat's input is in.
    private var netplay = false
    private var localPlayer = -1
    private var players = 2
    private var inputWindow = 12
    private var activeMask = 0
    private var netFrame = 0
    private val pending = Array(StandInCore.MAX_SEATS) { HashMap<Int, Int>() }

    /** Halts (true) or resumes emulation. */
    fun setFrozen(frozen: Boolean) { this.frozen = frozen }

    /**
     * Arms (or disarms) lockstep for [localPlayer] (-1 watches) among [players] seats; bit i of
     * [activeMask] is seat i in play. The net frame starts again at 0 and waiting inputs go.
     */
    @Synchronized
    fun setNetplay(enabled: Boolean, localPlayer: Int, players: Int, inputWindow: Int, activeMask: Int) {
        netplay = enabled
        this.localPlayer = localPlayer
        this.players = players
        this.inputWindow = inputWindow
        this.activeMask = activeMask
        netFrame = 0
        pending.forEach { it.clear() }
    }

    /** Sets the net frame counter. */
    @Synchronized
    fun netStartAt(frame: Int) {
        netFrame = frame
        pending.forEach { m -> m.keys.removeAll { it < frame } }
    }

    /**
     * A seat's input for a net frame, the local seat's included. False (refused) while netplay is
     * off, for a frame already run, or for one more than ten seconds ahead; the first copy wins.
     */
    @Synchronized
    fun pushRemoteInput(player: Int, frame: Int, mask: Int): Boolean {
        if (!netplay || player !in 0 until StandInCore.MAX_SEATS) return false
        if (frame < netFrame || frame > netFrame + 600) return false
        pending[player].putIfAbsent(frame, mask)
        return true
    }

    /** The net frame (4 bytes, big-endian) then the state, while netplay is armed; else empty. */
    @Synchronized
    fun getNetState(): ByteArray {
        val c = core
        if (!netplay || c == null) return ByteArray(0)
        val state = c.serialize()
        return ByteBuffer.allocate(4 + state.size).putInt(netFrame).put(state).array()
    }

    /** [length] bytes of system RAM from [offset], in the core's byte order; short at the end. */
    fun readMemory(offset: Int, length: Int): ByteArray = core?.read(offset, length) ?: ByteArray(0)

    /**
     * Runs one frame if it may run: not frozen, and under netplay every active seat's input for
     * the net frame in. [local] is port 0's pad when playing alone.
     */
    @Synchronized
    internal fun runFrame(local: IntArray): Boolean {
        val c = core ?: return false
        if (frozen) return false
        if (!netplay) {
            c.step(local)
            return true
        }
        val seats = (0 until players).filter { activeMask and (1 shl it) != 0 }
        if (seats.any { netFrame !in pending[it] }) return false
        c.step(IntArray(StandInCore.MAX_SEATS) { pending[it].remove(netFrame) ?: 0 })
        netFrame++
        return true
    }

    internal fun started(core: StandInCore) {
        this.core = core
        frozen = false
        setNetplay(false, -1, 2, 12, 0)
    }
}
