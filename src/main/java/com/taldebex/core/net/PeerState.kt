package com.taldebex.core.net

/** The connection state of a peer. */
enum class PeerState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
