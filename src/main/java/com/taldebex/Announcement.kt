package com.taldebex

/**
 * A match-flow callout. [big] marks a callout that is shown with the larger treatment.
 */
data class Announcement(val text: String, val big: Boolean = false, val id: Long = System.nanoTime())
