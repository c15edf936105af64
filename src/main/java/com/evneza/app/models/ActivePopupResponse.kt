/*
 * Active-popup reply: success and has-popup flags, plus an optional popup config that defaults to
 * null.
 */
package com.evneza.app.models

data class ActivePopupResponse(
    val success: Boolean = false,
    val hasActivePopup: Boolean = false,
    val popup: InAppPopupConfig? = null
)
