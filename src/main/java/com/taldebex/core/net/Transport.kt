package com.taldebex.core.net

// What the network stack needs: a reliable byte stream, datagrams, and a way to build keys for
// this transport.
interface Transport {
    fun connect(to: Address, timeoutMs: Int): Link

    fun listen(port: Int): Listener

    fun datagrams(): Datagrams

    // Builds the key for a host and port on this transport.
    fun key(host: String, port: Int): String
}
