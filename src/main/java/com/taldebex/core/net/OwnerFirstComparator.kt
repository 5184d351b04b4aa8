package com.taldebex.core.net

import kotlin.comparisons.compareValues

/** Orders members with the [Seating] owner first, then by id. */
class OwnerFirstComparator(private val seating: Seating) : Comparator<Member> {
    /**
     * The owner ranks as -1, ahead of every member whose id is zero or greater.
     */
    override fun compare(a: Member, b: Member) = compareValues(
            if (a.id == seating.owner) -1 else a.id,
            if (b.id == seating.owner) -1 else b.id,
    )
}
