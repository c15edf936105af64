/*
 * Holds an in-app popup's text, icon, optional image and action, and its show mode and target
 * screens as strings.
 */
package com.evneza.app.models

data class InAppPopupConfig(
    val _id: String = "",
    val title: String = "",
    val message: String = "",
    val iconType: String = "INFO",
    val imageUrl: String? = null,
    val actionText: String? = null,
    val actionUrl: String? = null,
    val closeButtonText: String = "GOT IT",
    val showMode: String = "ONCE_PER_DEVICE",
    val targetScreens: String = "ALL",
    val updatedAt: String? = null,
)
