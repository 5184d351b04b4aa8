package com.taldebex.core

/** Button letters accepted in commands. */
const val BUTTONS = "ABCDEF"

private val UP = setOf(7, 8, 9)

/** Diagonal passed through when moving between two adjacent cardinal directions. */
private val ROLL = mapOf(
    (4 to 2) to 1, (2 to 4) to 1,
    (2 to 6) to 3, (6 to 2) to 3,
    (6 to 8) to 9, (8 to 6) to 9,
    (8 to 4) to 7, (4 to 8) to 7,
)

/** Horizontal mirror for facing left; vertical components are unchanged. */
private val MIRROR = mapOf(1 to 3, 3 to 1, 4 to 6, 6 to 4, 7 to 9, 9 to 7, 2 to 2, 5 to 5, 8 to 8)

private val ARROWS = mapOf(
    1 to "↙", 2 to "↓", 3 to "↘", 4 to "←", 5 to "•",
    6 to "→", 7 to "↖", 8 to "↑", 9 to "↗",
)

/**
 * Directions outside 1-9 fall back to neutral.
 */
fun mirrorDir(dir: Int): Int = MIRROR[dir] ?: 5

/** Parses numpad notation like 236C with charges like [4], split into steps by ',', '>' or '~'. */
fun parseCommand(command: String): Command {
    val src = command.uppercase().filterNot { it.isWhitespace() }
    if (src.isEmpty()) throw CommandException("Empty command")
    val steps = mutableListOf<Step>()
    var quick = false
    var start = 0
    // Runs one past the end so getOrNull yields null and the final step is flushed like a
    // separator.
    for (i in 0..src.length) {
        val c = src.getOrNull(i)
        if (c == null || c == ',' || c == '>' || c == '~') {
            val step = src.substring(start, i)
            if (step.isEmpty()) throw CommandException("Empty input between commas")
            steps += parseStep(step).copy(quick = quick)
            // A '~' marks the next step as quick; ',' and '>' clear the flag.
            quick = c == '~'
            start = i + 1
        }
    }
    return Command(steps)
}

private fun parseStep(src: String): Step {
    val parts = mutableListOf<Part>()
    var i = 0
    while (i < src.length) {
        val ch = src[i]
        when {
            ch == '[' -> {
                // Only a single digit fits in brackets, so "[10]" is rejected.
                val m = Regex("^\\[([1-9])]").find(src.substring(i))
                    ?: throw CommandException("Charge must look like [4] or [2]")
                parts += Part(m.groupValues[1].toInt(), true)
                i += m.value.length
            }
            ch in '1'..'9' -> { parts += Part(ch - '0', false); i++ }
            else -> break
        }
    }
    var rest = src.substring(i)
    // One optional '+' may separate directions from buttons.
    if (rest.startsWith("+")) rest = rest.substring(1)
    if (!rest.all { it in BUTTONS }) {
        throw CommandException("Unknown input \"$rest\". Use directions 1-9 and buttons A to F")
    }
    // Buttons come out in BUTTONS order with duplicates dropped, so "CAA" becomes "AC".
    val buttons = BUTTONS.filter { it in rest }
    if (parts.isEmpty() && buttons.isEmpty()) throw CommandException("Command has no inputs")
    return Step(parts, buttons)
}

fun isValidCommand(command: String) = runCatching { parseCommand(command) }.isSuccess

/**
 * Expands a command into per-frame inputs: repeated directions get neutral frames between them,
 * moves between adjacent cardinals pass through the diagonal between them, upward directions in
 * the middle of a motion last one frame, and buttons are held with the last direction.
 * A neutral frame ends the macro.
 */
fun compile(command: String, facingLeft: Boolean = false, timing: Timing = Timing()): List<Frame> {
    val steps = parseCommand(command).steps
    val map: (Int) -> Int = { d -> if (facingLeft) mirrorDir(d) else d }
    val frames = mutableListOf<Frame>()
    steps.forEachIndexed { i, (parts, buttons, quick) ->
        val quickNext = steps.getOrNull(i + 1)?.quick == true
        parts.forEachIndexed { k, (dir, charge) ->
            val before = parts.getOrNull(k - 1)?.dir
            if (before != null && before == dir) {
                repeat(timing.step) { frames += Frame(5, "") }
            } else if (before != null) {
                // The diagonal is looked up before mirroring, then mirrored with the rest; 4 then
                // 2 inserts 1, or 3 when facing left.
                ROLL[before to dir]?.let { r -> repeat(timing.step) { frames += Frame(map(r), "") } }
            }
            // An upward direction inside a motion lasts one frame, unless it is the last part or
            // charged.
            val through = dir in UP && k < parts.lastIndex && !charge
            val n = if (charge) timing.charge else if (through) 1 else timing.step
            repeat(n) { frames += Frame(map(dir), "") }
        }
        if (buttons.isNotEmpty()) {
            // Buttons with no directions are held in neutral.
            val last = parts.lastOrNull()?.let { map(it.dir) } ?: 5
            // Both steps on either side of a '~' use the short press.
            repeat(if (quick || quickNext) timing.quickPress else timing.press) {
                frames += Frame(last, buttons)
            }
        }
        // No neutral gap before a quick step, so steps joined by '~' run straight into each other.
        if (i < steps.lastIndex && !quickNext) repeat(timing.gap) { frames += Frame(5, "") }
    }
    frames += Frame(5, "")
    return frames
}

/** Renders a command with arrow glyphs, or returns it unchanged if it does not parse. */
fun toArrows(command: String): String = try {
    val parsed = parseCommand(command)
    parsed.steps.joinToString(" ") { (parts, buttons) ->
        val dirs = parts.joinToString("") { if (it.charge) "[${ARROWS[it.dir]}]" else ARROWS[it.dir]!! }
        (if (!parsed.isSequence && dirs.isNotEmpty() && buttons.isNotEmpty()) "$dirs " else dirs) + buttons
    }
} catch (_: CommandException) { command }

/** Splits a numpad direction into up, down, left and right flags. */
fun dirFlags(dir: Int) = DirFlags(
    up = dir in UP, down = dir == 1 || dir == 2 || dir == 3,
    left = dir == 1 || dir == 4 || dir == 7, right = dir == 3 || dir == 6 || dir == 9,
)
