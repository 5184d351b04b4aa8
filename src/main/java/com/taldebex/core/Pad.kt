package com.taldebex.core

/*
 * Virtual controller state → key events, plus the macro player and turbo.
 * Every change of the wanted state is pushed through the `send` callback.
 */

/** Frame direction meaning "the macro leaves the stick alone". */
private const val FREE = 0

/** The six attack buttons in order — the only keys turbo can apply to. */
val FACE_KEYS = listOf(Key.A, Key.B, Key.C, Key.D, Key.E, Key.F)

/**
 * Adds the stick's vertical part to a horizontal numpad direction:
 * `withVertical(6, 2)` → `3` (forward-down).
 */
fun withVertical(horizontal: Int, stick: Int): Int {
    val f = dirFlags(stick)
    return when {
        f.up -> horizontal + 3
        f.down -> horizontal - 3
        else -> horizontal
    }
}

class Pad(
    private val send: (Key, Boolean) -> Unit,
    private val clock: () -> Long,
) {
    @Volatile var timing = Timing()
    /** Volatile so other threads read the latest facing; a change re-flushes under the lock. */
    @Volatile var facingLeft = false
        @Synchronized set(v) {
            if (field == v) return
            field = v
            flush()
        }
    /** Turbo: held rapid face buttons toggle every N frames. */
    @Volatile var rapidFrames = 2

    private val held = linkedSetOf<Key>()          // manually held keys
    private var dir = 5
    private var hold: Int? = null                   // manual setHold override
    private var run: Int? = null
    private val rapid = linkedSetOf<Key>()          // which face buttons turbo applies to
    private val sent = mutableMapOf<Key, Boolean>() // what the emulator last saw

    private var macro: MacroPlayer? = null
    private var current: Frame? = null
    private var queued: List<Frame>? = null

    var lastHorizontal = 6
        private set
    val playing get() = macro != null
    val running get() = run != null

    /** @param newDir numpad 1..9; horizontal is remembered for [startRun]. */
    @Synchronized
    fun setDir(newDir: Int) {
        dir = newDir
        val f = dirFlags(newDir)
        // Pure up or down keeps the previous horizontal.
        if (f.left) lastHorizontal = 4
        else if (f.right) lastHorizontal = 6
        flush()
    }

    /** Run left (4) or right (6), starting with a [Timing.step]-frame dash. */
    @Synchronized
    fun startRun(toward: Int = lastHorizontal) {
        require(toward == 4 || toward == 6) { "run left (4) or right (6)" }
        // A repeat call does not restart the dash.
        if (run == toward) return           // already running that way
        run = toward
        // start the dash immediately
        val step = timing.step
        // With step = 3 this is 5, 6,6,6, 5,5,5: seven frames. Afterwards run stays set, so flush
        // keeps holding toward.
        start(listOf(Frame(5, "")) + List(step) { Frame(toward, "") } + List(step) { Frame(5, "") })
    }

    @Synchronized
    fun stopRun() {
        if (run == null) return
        run = null
        flush()
    }

    @Synchronized
    fun press(key: Key, down: Boolean) {
        if (down) held += key else held -= key
        flush()
    }

    /** Hold a direction relative to facing (mirrored when facing left), or clear it with null. */
    @Synchronized
    fun setHold(relDir: Int?) {
        hold = relDir
        flush()
    }

    @Synchronized
    fun isRapid(key: Key) = key in rapid

    @Synchronized
    fun setRapid(key: Key, on: Boolean) {
        if (on) rapid += key else rapid -= key
        flush()
    }

    /**
     * Play a command, or queue it if a macro is already playing. When [jumpFirst],
     * prepend four up frames and two neutral frames. A command made of buttons only
     * leaves the stick free. Returns the number of frames.
     */
    @Synchronized
    fun play(command: String, jumpFirst: Boolean = false): Int {
        val prefix = if (jumpFirst) List(4) { Frame(8, "") } + List(2) { Frame(5, "") }
                     else emptyList<Frame>()
        val buttonsOnly = !jumpFirst && runCatching {
            parseCommand(command).steps.let { it.size == 1 && it[0].parts.isEmpty() }
        }.getOrDefault(false)
        // Facing is fixed at compile time, so a later facing change does not mirror queued frames.
        val body = compile(command, facingLeft, timing).let { frames ->
            if (buttonsOnly) frames.map { it.copy(dir = FREE) } else frames
        }
        val frames = prefix + body
        // Only one command waits; playing again during a macro replaces the earlier queued one.
        if (playing) queued = frames else start(frames)
        return frames.size
    }

    private fun start(frames: List<Frame>) {
        macro = MacroPlayer(frames)
        current = null
        step()
    }

    private fun step() {
        val f = macro?.tick(clock())
        if (f != null) {
            current = f
            flush()
            return
        }
        macro = null
        current = null
        val next = queued
        queued = null
        // With nothing queued, flush falls back to the manual state.
        if (next != null) start(next) else flush()
    }

    /** Advance the macro one emulator frame, and drive turbo if no macro owns the pad. */
    @Synchronized
    fun onFrame() {
        when {
            macro != null -> step()
            // Turbo depends on the clock, so it needs a flush every frame while a held key is
            // rapid.
            rapid.any { it in held } -> flush()
        }
    }

    /** Abort a macro mid-flight (and anything queued). */
    @Synchronized
    fun cancel() {
        macro = null
        current = null
        queued = null
        flush()
    }

    /** Release everything: nothing held after this. */
    @Synchronized
    fun releaseAll() {
        held.clear()
        dir = 5
        hold = null
        run = null
        // cancel flushes, so every release reaches the emulator; rapid settings are kept.
        cancel()
    }

    /** Recompute the wanted pad state and push any changed keys to the emulator. */
    private fun flush() {
        // Direction priority: a macro frame's stick unless FREE, then the held direction (mirrored
        // when facing left), then the run with the stick's vertical part, then the plain stick.
        val m = if (macro != null) current else null
        val effDir = (m?.dir?.takeIf { it != FREE }
            ?: hold?.let { if (facingLeft) mirrorDir(it) else it }
            ?: run?.let { withVertical(it, dir) }
            ?: dir)
        val f = dirFlags(effDir)
        // With rapidFrames = 2, clock 0–1 presses and 2–3 releases, so the button toggles every
        // two frames.
        val wantRapid = (clock() / rapidFrames) % 2 == 0L
        val want = mutableMapOf(
            Key.UP to f.up, Key.DOWN to f.down, Key.LEFT to f.left, Key.RIGHT to f.right,
            Key.COIN to (Key.COIN in held), Key.START to (Key.START in held),
        )
        for (k in FACE_KEYS) {
            want[k] = when {
                // Manually held face buttons are ignored while a macro plays.
                m != null -> k.name in m.buttons   // macros own the face buttons
                else -> (k in held) && (k !in rapid || wantRapid)
            }
        }
        for ((k, v) in want) {
            // Only changes are sent; a key never sent counts as released, so the first flush sends
            // only pressed keys.
            if ((sent[k] ?: false) != v) {
                sent[k] = v
                send(k, v)
            }
        }
    }
}
