package com.taldebex

import com.taldebex.core.setName

// Orders entries whose set name starts with "neogeo" before all others.
class BiosFirstComparator : Comparator<Library.Entry> {
    /**
     * Ties give zero, so a stable sort keeps each group's order.
     */
    override fun compare(a: Library.Entry, b: Library.Entry): Int = compareValues(if (setName(a.name).startsWith("neogeo")) 0 else 1, if (setName(b.name).startsWith("neogeo")) 0 else 1)
}
