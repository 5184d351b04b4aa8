/*
 * Serializable greeting carrying protocol, name, ROM and BIOS values and ports; fields from
 * tcpPort on take their defaults when absent.
 */
package com.taldebex.core.net

import kotlinx.serialization.Serializable

@Serializable
data class Hello(
    val protocol: Int,
    val name: String,
    val set: String,
    val rom: Long,
    val bios: Long,
    val udpPort: Int,
    val tcpPort: Int = 0,
    val build: String = "",
    val device: String = "",
    val session: Int = 0,
)
