package com.evneza.app.emulator

/**
 * Fire the onCheatsReceived callback, if one is set.
 */
suspend fun notifyCheatsReceived(manager: NetplayManager, json: String) {
    // With no callback registered, the received cheats are ignored.
    manager.onCheatsReceived?.invoke(json)
}
