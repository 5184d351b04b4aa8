package com.taldebex.core.net

/** Kinds of simulated TCP link failure. */
enum class TcpCut {
    DROP,

    STALL,

    RESET,
}
