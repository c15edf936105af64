/*
 * Per-title play totals, session count and last-played milliseconds, updated in place.
 */
package com.evneza.app.analytics

data class GameStats(
    val gameTitle: String,
    val console: String = "",
    var totalPlayTimeSeconds: Long = 0,
    var sessionCount: Int = 0,
    var lastPlayedTimestamp: Long = 0L
)
