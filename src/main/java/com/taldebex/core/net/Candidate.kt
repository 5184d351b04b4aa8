/*
 * Bundles an optional mid, an index and sdp text as one value.
 */
package com.taldebex.core.net

data class Candidate(val mid: String?, val index: Int, val sdp: String)
