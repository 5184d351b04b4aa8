package com.taldebex.core.online

/**
 * Why a player is reported: [key] is sent to the server, [label] is shown to the reporter.
 */
enum class ReportReason(val key: String, val label: String) {
    /**
     * Changing a key changes what the server receives; labels are display only.
     */
    CHAT("chat", "What they wrote"),
    VOICE("voice", "What they said on voice"),
    NAME("name", "Their name"),
    PLAY("play", "How they play"),
    OTHER("other", "Something else"),
}
