/*
 * Immutable record of a name, size and crc; data class equality compares all three.
 */
package com.taldebex.core

data class ZipItem(val name: String, val size: Long, val crc: Long)
