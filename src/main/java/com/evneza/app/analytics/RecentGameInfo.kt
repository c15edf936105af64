/*
 * Last started game, stored as JSON and shown only while its ROM file exists.
 */
package com.evneza.app.analytics

data class RecentGameInfo(
    val gameTitle: String,
    val console: String,
    val romPath: String,
    val coverUrl: String? = null,
    val lastPlayedTimestamp: Long = System.currentTimeMillis(),
    val autoSavePath: String? = null,
    val gameId: String? = null
)
