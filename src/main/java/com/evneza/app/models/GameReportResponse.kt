/*
 * Holds the reply to a game report; success defaults to false and message may be null.
 */
package com.evneza.app.models

data class GameReportResponse(
    val success: Boolean = false,
    val message: String? = null
)
