/*
 * Root of the ROM database, holding BIOS file entries and ROM sets.
 */
package com.taldebex.core

import kotlinx.serialization.Serializable

/**
 * Neither list has a default, so decoding requires both keys.
 */
@Serializable
data class RomDb(
    val bios: List<RomFile>,
    val sets: List<RomSet>
)
