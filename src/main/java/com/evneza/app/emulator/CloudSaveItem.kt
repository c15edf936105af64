/*
 * One cloud save record: game, console, save type, slot, download address, timestamps and byte
 * size.
 */
package com.evneza.app.emulator

data class CloudSaveItem(
    val id: String,
    val gameId: String,
    val gameTitle: String,
    val console: String,
    val saveType: String,
    val slot: Int,
    val downloadUrl: String,
    val timestamp: String,
    val rawTimestamp: Long,
    val sizeBytes: Long
)
