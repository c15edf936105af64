/*
 * Adds a newly joined client to the peer list and announces it in the status text.
 */
package com.evneza.app.emulator

import java.net.Socket

internal fun NetplayManager.registerJoinedPeer(clientSocket: Socket, playerIndex: Int, clientDevName: String, playerNumber: Int) {
    // An unresolved remote address is stored as an empty string.
    val remoteAddr = clientSocket.inetAddress?.hostAddress ?: ""
    // Removing first keeps one entry per player index, so a rejoin replaces the old record.
    connectedPeers.removeAll { it.playerIndex == playerIndex }
    connectedPeers.add(NetplayPeer(playerIndex, clientDevName, remoteAddr))
    peerName.value = clientDevName
    // Counts the host too, so two peers give Total: 3.
    val totalClients = connectedPeers.size + 1
    statusMessage.value = "Player $playerNumber ($clientDevName) joined! Total: $totalClients players"
}
