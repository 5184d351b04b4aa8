/*
 * Immutable snapshot of a download: a progress count, optional result text, and two flags.
 */
package com.taldebex

/**
 * With defaults: zero done, null result, ok and retry false.
 */
data class Download(
    val done: Long = 0,
    val result: String? = null,
    val ok: Boolean = false,
    val retry: Boolean = false,
)
