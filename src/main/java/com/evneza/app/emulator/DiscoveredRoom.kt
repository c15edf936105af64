/*
 * A found room's host, address, port, game and console; timestamp defaults to creation time.
 */
package com.evneza.app.emulator

data class DiscoveredRoom(
    val hostName: String,
    val hostAddress: String,
    val port: Int,
    val gameTitle: String,
    val console: String,
    val timestamp: Long = System.currentTimeMillis()
)
