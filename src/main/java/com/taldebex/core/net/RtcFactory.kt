/*
 * Opens an RtcPeer from given ICE servers, reporting through the supplied Events.
 */
package com.taldebex.core.net

/** Opens peers. */
interface RtcFactory {
    fun peer(ice: List<IceServer>, events: RtcPeer.Events): RtcPeer
}
