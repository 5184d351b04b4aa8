package com.taldebex.core.online

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reports — one rpc call. */
class Reports(private val supa: Supabase) {
    /** Reports [player] for [reason]; [said] is cut to 2000 characters. */
    fun report(player: String, reason: ReportReason, room: String? = null, said: String? = null) {
        supa.rpc("report_player", buildJsonObject {
            put("player", player)
            put("reason", reason.key)
            put("room_code", room)
            // A null room or said is sent as JSON null; only said is capped.
            put("said", said?.take(2000))
        })
    }
}
