package com.evneza.app.emulator

/**
 * Data class representing a connected controller
 */
data class ConnectedController(
    val deviceId: Int,
    val name: String,
    val isPlayer1: Boolean,
    val isPlayer2: Boolean
)
