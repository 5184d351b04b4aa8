/*
 * One serializable chat message; fields with defaults may be absent when decoding.
 */
package com.taldebex.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatLine(
    val text: String,
    val quick: Boolean = false,
    val from: Int = -1,
    val name: String = "",           // author name
    val device: String = "",
    val at: Long = 0L,
)
