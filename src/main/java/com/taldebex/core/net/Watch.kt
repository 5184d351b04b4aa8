/*
 * Serializable data holding an epoch, an owner, a list of members and a frame.
 */
package com.taldebex.core.net

import kotlinx.serialization.Serializable

@Serializable
data class Watch(val epoch: Int, val owner: Int, val members: List<Member>, val frame: Int)
