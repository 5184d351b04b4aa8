package com.taldebex.core.online

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sends problem reports through the database, by calling `send_problem_report`.
 */
class ProblemReports(private val supa: Supabase) {

    fun send(
        kind: String,
        app: String?,
        phone: String?,
        room: String?,
        error: String?,
        log: String,
    ) {
        supa.rpc("send_problem_report", buildJsonObject {
            put("kind", kind)
            // Null fields go through as JSON null. Each text is cut to a maximum length: a
            // 70-character app name keeps its first 64.
            put("app", app?.take(64))
            put("phone", phone?.take(128))
            put("room", room?.take(32))
            put("error", error?.take(1000))
            // Only the newest part of the log is sent.
            put("log", log.takeLast(32_000))
        })
    }
}
