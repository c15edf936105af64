/*
 * Replaces the discovered room whose host address matches in place, or appends a new one, so a
 * re-announcing host updates its existing entry.
 */
package com.evneza.app.emulator

/**
 * Insert-or-replace a discovered room keyed by its host address.
 */
suspend fun upsertDiscoveredRoom(
    manager: NetplayManager,
    hostName: String, hostAddr: String, port: Int,
    gameTitle: String, console: String
): Any {
    val list = manager.discoveredRooms
    val idx = list.indexOfFirst { it.hostAddress == hostAddr }
    val room = DiscoveredRoom(hostName, hostAddr, port, gameTitle, console)
    // Returns Unit on replacement, but the Boolean result of add when appending.
    return if (idx != -1) {
        list[idx] = room
        Unit
    } else list.add(room)
}
