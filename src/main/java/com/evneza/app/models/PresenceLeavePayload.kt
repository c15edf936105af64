/*
 * Holds leave data: a required deviceId and a clearGameOnly flag that defaults to false.
 */
package com.evneza.app.models

data class PresenceLeavePayload(
    val deviceId: String,
    val clearGameOnly: Boolean = false
)
