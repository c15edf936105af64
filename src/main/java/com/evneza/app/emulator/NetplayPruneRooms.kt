package com.evneza.app.emulator

/**
 * Drop discovery entries whose timestamp is more than staleMs ms older
 * than now. Returns true if anything was removed.
 */
suspend fun pruneStaleRooms(manager: NetplayManager, now: Long): Boolean {
    val list = manager.discoveredRooms
    val staleMs = 6_000L
    // An entry exactly 6000 ms old is kept; at 6001 ms it is dropped.
    return list.removeAll { now - it.timestamp > staleMs }
}
