/*
 * Holds the data for a game request; title and console must be given, and the other fields default
 * to empty strings.
 */
package com.evneza.app.models

data class GameRequestPayload(
    val title: String,
    val console: String,
    val userId: String = "",
    val userEmail: String = "",
    val notes: String = "",
    val screenshotBase64: String = ""
)
