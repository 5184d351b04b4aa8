package com.taldebex.core

/**
 * Decides when a portrait read for a character is stable enough to hand down.
 *
 * A new face is accepted only after it has been read [SEEN] times in a row and is not
 * already kept for another character. Reading the kept face again counts as a
 * confirmation; after [CONFIRMS] of them the character is no longer wanted.
 */
class FaceKeeper(
    private val kept: (String) -> IntArray?,
    private val all: () -> Map<String, IntArray>,
) {
    companion object {
        /** Identical reads in a row before [seen] hands a new face down. */
        const val SEEN = 3

        /** Confirmations of the kept face after which [wants] stops asking for it. */
        const val CONFIRMS = 3
    }

    private val runs = HashMap<String, Pair<IntArray, Int>>()
    private val confirmed = HashMap<String, Int>()

    /** True while the face is not confirmed, so the worker keeps going back for it. */
    fun wants(id: String) = (confirmed[id] ?: 0) < CONFIRMS

    /**
     * [face], if it is safe to hand down: the same face read [SEEN] times running, different
     * from what was kept, and not already kept for any other character.
     */
    fun seen(id: String, face: IntArray): IntArray? {
        if (kept(id)?.contentEquals(face) == true) {
            // The read matches the face this character already has.
            confirmed[id] = (confirmed[id] ?: 0) + 1
            // A matching read breaks any pending run of another face.
            runs.remove(id)
            return null
        }
        // A different face restarts the count at 1; reads A, A, A hand A down on the third.
        val run = runs[id]?.takeIf { it.first.contentEquals(face) }
            ?.let { it.second + 1 } ?: 1
        if (run < SEEN) {
            runs[id] = face to run
            return null
        }
        // Cleared even if refused below, so a refused face needs SEEN fresh reads.
        runs.remove(id)

        // A face already kept for another character is refused.
        if (all().any { (other, keptFace) -> other != id && keptFace.contentEquals(face) }) return null
        // Handing down counts as the first confirmation, so CONFIRMS - 1 matching reads end wants.
        confirmed[id] = 1
        return face
    }
}
