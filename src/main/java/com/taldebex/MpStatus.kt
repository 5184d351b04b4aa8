/*
 * Status text with an optional action label; busy and bad both default to false.
 */
package com.taldebex

data class MpStatus(
    val text: String,
    val action: String? = null,
    val busy: Boolean = false,
    val bad: Boolean = false,
)
