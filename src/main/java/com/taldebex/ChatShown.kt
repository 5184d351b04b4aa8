package com.taldebex

/**
 * A chat line as shown on screen, including the local player's own. [quick] marks a quick taunt,
 * [mine] a line this device sent, and [said] the words as they were written, before any filter.
 */
data class ChatShown(
    val key: Long,
    val from: Int,
    val name: String,
    val device: String,
    val text: String,
    val quick: Boolean,
    val mine: Boolean,
    val at: Long,
    val said: String = text,
)
