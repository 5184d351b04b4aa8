/*
 * Pairs a move's name with its command string as one plain value.
 */
package com.taldebex

data class MoveRowUi(val name: String, val cmd: String)
