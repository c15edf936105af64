/*
 * Holds heartbeat data: a required deviceId plus optional game fields that default to null.
 */
package com.evneza.app.models

data class PresenceHeartbeatPayload(
    val deviceId: String,
    val gameId: String? = null,
    val gameTitle: String? = null,
    val console: String? = null
)
