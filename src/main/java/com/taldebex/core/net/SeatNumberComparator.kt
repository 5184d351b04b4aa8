/*
 * Orders members by their seat value, lowest seat first.
 */
package com.taldebex.core.net

import kotlin.comparisons.compareValues

class SeatNumberComparator : Comparator<Member> {
    override fun compare(a: Member, b: Member) = compareValues(a.seat, b.seat)
}
