/*
 * Holds one game snapshot record; every property has a default, so an instance can be built from
 * partial data.
 */
package com.evneza.app.emulator

data class GameSnapshotItem(
    val _id: String = "",
    val gameId: String = "",
    val gameTitle: String = "",
    val console: String = "",
    val minute: Int = 1,
    val imageUrl: String = "",
    val status: String = "APPROVED",
    val heroBanner: Boolean = false
)
