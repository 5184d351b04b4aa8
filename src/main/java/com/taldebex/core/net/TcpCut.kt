package com.taldebex.core.net

/** TCP 链路故障种类。 */
enum class TcpCut {
    DROP,

    STALL,

    RESET,
}
