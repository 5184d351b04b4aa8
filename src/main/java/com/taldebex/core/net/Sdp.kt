package com.taldebex.core.net

/** A session description: its [type] and its [sdp] text. */
data class Sdp(val type: String, val sdp: String)
