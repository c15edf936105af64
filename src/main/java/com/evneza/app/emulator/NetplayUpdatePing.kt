package com.evneza.app.emulator

/**
 * Client: surface a freshly-measured RTT to observers via the ping state.
 */
suspend fun updatePing(manager: NetplayManager, rtt: Long) {
    // Each sample overwrites the previous one, with no averaging across samples.
    manager.pingMs.longValue = rtt
}
