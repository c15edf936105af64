package com.evneza.app.emulator

/**
 * Update status to "hosting; waiting for players".
 */
suspend fun announceHosting(manager: NetplayManager, localIp: String) {
    // RUNNING is set while still waiting, before any player has joined.
    manager.state.value = NetplayState.RUNNING
    manager.statusMessage.value = "Hosting on $localIp. Waiting for players to join..."
}
