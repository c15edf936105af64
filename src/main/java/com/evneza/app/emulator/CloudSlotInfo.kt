/*
 * Describes one numbered save slot, its timestamp text and optional item.
 */
package com.evneza.app.emulator

data class CloudSlotInfo(
    val slot: Int,
    val exists: Boolean,
    val formattedTime: String,
    val saveItem: CloudSaveItem? = null
)
