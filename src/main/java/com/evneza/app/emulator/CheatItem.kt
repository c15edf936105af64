package com.evneza.app.emulator

import java.util.UUID

/**
 * Data class representing a cheat code
 */
data class CheatItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val code: String,
    var isEnabled: Boolean = true // Default to enabled
)
