/*
 * Wraps a success flag and two snapshot lists, each defaulting to empty.
 */
package com.evneza.app.emulator

data class GameSnapshotsResponse(
    val success: Boolean = true,
    val snapshots: List<GameSnapshotItem> = emptyList(),
    val data: List<GameSnapshotItem> = emptyList()
)
