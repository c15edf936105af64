/*
 * Describes one app notification: title and message, a type that defaults to "standard", and
 * optional image, action, game, console, target version and creation-time fields.
 */
package com.evneza.app.models

data class AppNotificationDto(
    val _id: String = "",
    val title: String = "",
    val message: String = "",
    val type: String = "standard",
    val imageUrl: String? = null,
    val actionUrl: String? = null,
    val gameId: String? = null,
    val gameTitle: String? = null,
    val console: String? = null,
    val targetVersion: String? = null,
    val actionButtonText: String? = null,
    val createdAt: String? = null
)
