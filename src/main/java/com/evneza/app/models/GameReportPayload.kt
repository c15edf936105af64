/*
 * Holds the data for a report about one game; only title, console and reason must be given, and
 * the other fields default to empty strings.
 */
package com.evneza.app.models

data class GameReportPayload(
    val gameId: String = "",
    val gameTitle: String,
    val console: String,
    val userId: String = "",
    val userEmail: String = "",
    val reason: String,
    val description: String = "",
    val deviceInfo: String = ""
)
