/*
 * Removes a departed peer and updates the status text, going back to the waiting-for-players
 * message once no peers remain.
 */
package com.evneza.app.emulator

internal fun NetplayManager.handlePeerLeft(playerNumber: Int, playerIndex: Int) {
    connectedPeers.removeAll { it.playerIndex == playerIndex }
    // The + 1 counts the host, so one remaining peer reports 2 players.
    val totalClients = connectedPeers.size + 1
    if (connectedPeers.isEmpty()) {
        peerName.value = ""
        statusMessage.value = "Hosting on ${getLocalIpAddress()}:${NetplayManager.PORT}. Waiting for players..."
    } else {
        statusMessage.value = "Player $playerNumber left. $totalClients players remaining."
    }
}
