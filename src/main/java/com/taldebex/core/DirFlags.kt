/*
 * Holds four independent direction flags, so any combination, opposites included, can be set.
 */
package com.taldebex.core

data class DirFlags(
    val up: Boolean,
    val down: Boolean,
    val left: Boolean,
    val right: Boolean,
)
