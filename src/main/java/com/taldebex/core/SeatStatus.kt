package com.taldebex.core

/** Describes where and how to read each seat's state, enough to tell whether a seat is out. */
class SeatStatus(
    /** The seat's status address per seat slot, as byte offsets. */
    val offsets: List<Int>,
    private val free: Set<Int>,
    /** How long a seat must stay out before it counts as gone. */
    val outForMs: Long = 0,
    /** The address of the game-state byte; unless it reads a value in [inGame], every seat is out. null = trust the seat bytes. */
    val game: Int? = null,
    private val inGame: Set<Int> = emptySet(),
) {
    fun isFree(value: Int) = value in free

    /**
     * Whether the seat is out right now. null means the state is not readable,
     * so the caller leaves the seat untouched rather than guessing.
     */
    fun isOut(seat: Int, read: (Int) -> Int?): Boolean? {
        // A seat past the offsets list is unknown, not out.
        val offset = offsets.getOrNull(seat) ?: return null
        if (game != null) {
            // An unreadable game state makes every seat unknown.
            val state = read(game) ?: return null
            // Outside a game every seat is out, whatever its own byte says.
            if (state !in inGame) return true
        }
        val value = read(offset) ?: return null
        return isFree(value)
    }
}
