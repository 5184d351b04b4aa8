package com.taldebex.core.net

/** Where a peer is reached on a [Transport]: a host and a port. [Moved] is its serializable twin. */
data class Address(val host: String, val port: Int)
