/*
 * Immutable value holding a list of parts and a buttons string, with quick defaulting to false.
 */
package com.taldebex.core

data class Step(val parts: List<Part>, val buttons: String, val quick: Boolean = false)
