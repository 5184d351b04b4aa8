/*
 * Groups five integer timing values; any argument left out takes its default shown here.
 */
package com.taldebex.core

data class Timing(
    val step: Int = 2,
    val charge: Int = 50,
    val press: Int = 4,
    val gap: Int = 2,
    val quickPress: Int = 2,
)
