/*
 * Carries a success flag, notifications and server time; defaults report failure with none.
 */
package com.evneza.app.models

data class NotificationSyncResponse(
    val success: Boolean = false,
    val notifications: List<AppNotificationDto> = emptyList(),
    val serverTime: Long = 0L,
)
