package com.taldebex.core.net

/** One peer's link quality: the kind of path in use and its round-trip in ms, if known. */
data class PathInfo(val kind: String, val rttMs: Int?)
