// Stands in for org.webrtc.RTCStats, RTCStatsReport and RTCStatsCollectorCallback of the Android
// WebRTC library: the few entries the app reads.
package org.webrtc

class RTCStats(val id: String, val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
