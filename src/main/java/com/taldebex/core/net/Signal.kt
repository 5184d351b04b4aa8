package com.taldebex.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 控制通道里的一条信令消息，JSON 编码。
 *
 * [instance] 可选，缺省 null。
 */
@Serializable
data class Signal(
    /** [OFFER] / [ANSWER] / [CANDIDATE] / [BYE] / [AGAIN] / [HELLO] / [RESTART] */
    val kind: String,
    /** 发送方 id。 */
    val from: String,
    /** 接收方 id。 */
    val to: String,
    /** 会话代次。 */
    val gen: Int = 0,
    /** 主机实例标识。 */
    val instance: String? = null,
    val sdpType: String? = null,
    val sdp: String? = null,
    val mid: String? = null,
    val index: Int = 0,
) {
    /**
     * Fields still at their defaults, such as gen 0 or a null sdp, are omitted from the output.
     */
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        // 协商
        const val OFFER = "offer"
        const val ANSWER = "answer"
        const val CANDIDATE = "candidate"
        // 生命周期
        const val BYE = "bye"
        const val AGAIN = "again"
        const val HELLO = "hello"
        const val RESTART = "restart"

        // Unknown keys are skipped, so a message with extra fields still decodes instead of
        // becoming null.
        private val json = Json { ignoreUnknownKeys = true }

        /** 解析失败时返回 null。 */
        fun decode(text: String): Signal? = runCatching {
            // Malformed JSON or a missing kind, from or to throws here; runCatching turns that
            // into null.
            json.decodeFromString(serializer(), text)
        }.getOrNull()
    }
}
