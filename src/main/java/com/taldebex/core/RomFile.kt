/*
 * Describes one ROM file by name, size and CRC text.
 */
package com.taldebex.core

import kotlinx.serialization.Serializable

/**
 * Only optional has a default, so decoded entries may omit it and get false.
 */
@Serializable
data class RomFile(val name: String, val size: Long, val crc: String, val optional: Boolean = false)
