package com.taldebex.core.net

import kotlinx.serialization.Serializable

/**
 * 接管信息：会话号与主人。
 */
@Serializable
data class Takeover(
    val session: Int,
    val owner: Int,
)
