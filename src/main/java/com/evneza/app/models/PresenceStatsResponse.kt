/*
 * Holds presence counts and console stats; an absent online count becomes 1.
 */
package com.evneza.app.models

data class PresenceStatsResponse(
    val onlineCount: Int = 1,
    val playingTotal: Int = 0,
    val gamePlayingCount: Int = 0,
    val consoleStats: ConsoleStats = ConsoleStats(),
    val timestamp: Long = 0L
)
