package com.taldebex.core.net

internal class Kind(
    val prefix: Long,
    val bits: Int,
    val chars: Int,
)
