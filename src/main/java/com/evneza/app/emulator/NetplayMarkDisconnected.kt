package com.evneza.app.emulator

/**
 * Client: host has gone away — flip state to DISCONNECTED and set a
 * user-friendly status line.
 */
suspend fun markDisconnected(manager: NetplayManager) {
    // Only state and message change here; socket and streams are left untouched.
    manager.state.value = NetplayState.DISCONNECTED
    manager.statusMessage.value = "Host disconnected"
}
