/*
 * Carries one game's snapshot status: the captured and missing minute lists, a completeness flag,
 * and a success flag that defaults to true.
 */
package com.evneza.app.emulator

data class SnapshotStatusResponse(
    val success: Boolean = true,
    val gameId: String = "",
    val capturedMinutes: List<Int> = emptyList(),
    val missingMinutes: List<Int> = emptyList(),
    val isComplete: Boolean = false
)
