package com.taldebex.core

/** Tracks since when each seat has been out, per [SeatStatus.outForMs]. */
class SeatWatch(private val status: SeatStatus) {
    /**
     * One slot per offset; -1 means not currently out.
     */
    private val outSince = LongArray(status.offsets.size) { -1L }

    /**
     * Sample one seat: [out] is whether the seat reads as out now. A seat counts as gone only
     * after it has stayed continuously out for the hold time. A [nowMs] earlier than the
     * recorded start restarts the clock.
     */
    @Synchronized
    fun sample(seat: Int, out: Boolean, nowMs: Long): Boolean {
        if (seat !in outSince.indices) return false
        if (!out) {                     // not out: the clock starts over
            outSince[seat] = -1L
            return false
        }
        // Starts the clock on the first out sample, or restarts it if time went backwards.
        if (outSince[seat] < 0 || nowMs < outSince[seat]) outSince[seat] = nowMs
        // With outForMs 500, a seat out since 1000 counts as gone from 1500.
        return nowMs - outSince[seat] >= status.outForMs
    }
}
