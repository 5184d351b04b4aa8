/*
 * Orders members by their id, lowest id first.
 */
package com.taldebex.core.net

import kotlin.comparisons.compareValues

class StatusIdComparator : Comparator<Member> {
    override fun compare(a: Member, b: Member) = compareValues(a.id, b.id)
}
