// Stands in for org.webrtc.SessionDescription, SdpObserver and IceCandidate of the Android WebRTC
// library. The stand-in's SDP text carries the loopback rendezvous (see PeerConnection.kt).
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, ANSWER;

        fun canonicalForm(): String = name.lowercase()
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
