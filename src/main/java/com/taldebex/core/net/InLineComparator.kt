/*
 * Orders members by their line value, smallest line first.
 */
package com.taldebex.core.net

import kotlin.comparisons.compareValues

class InLineComparator : Comparator<Member> {
    override fun compare(a: Member, b: Member) = compareValues(a.line, b.line)
}
