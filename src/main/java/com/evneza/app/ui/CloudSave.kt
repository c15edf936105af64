/*
 * Immutable record of one cloud save: its ids, console, game title, timestamp text and download
 * URL.
 */
package com.evneza.app.ui

data class CloudSave(
    val id: String,
    val gameId: String,
    val console: String,
    val gameTitle: String,
    val timestamp: String,
    val downloadUrl: String
)
