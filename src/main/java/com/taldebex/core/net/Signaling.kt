package com.taldebex.core.net

import java.io.IOException

/**
 * 信令通道抽象。
 */
interface Signaling {
    /** 本端 id。 */
    val self: String

    /**
     * 向对端发一条消息。
     * @throws IOException 发送失败。
     */
    @Throws(IOException::class)
    fun send(signal: Signal)

    /** 注册对端消息回调。 */
    fun listen(handler: (Signal) -> Unit)

    /** 关闭本端通道。 */
    fun close()
}
