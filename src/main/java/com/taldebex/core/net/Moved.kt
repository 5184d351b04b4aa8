/*
 * Serializable value pairing a host with a port, with data-class equality.
 */
package com.taldebex.core.net

import kotlinx.serialization.Serializable

@Serializable
data class Moved(val host: String, val port: Int)
