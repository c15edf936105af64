/*
 * Records a round-trip time on the peer with that player index; for player 2 it is also copied
 * into the shared ping value.
 */
package com.evneza.app.emulator

internal fun NetplayManager.applyPeerRtt(rtt: Long, playerNumber: Int, playerIndex: Int) {
    val idx = connectedPeers.indexOfFirst { it.playerIndex == playerIndex }
    if (idx != -1) {
        connectedPeers[idx] = connectedPeers[idx].copy(pingMs = rtt)
    }
    if (playerNumber == 2) {
        pingMs.longValue = rtt
    }
}
