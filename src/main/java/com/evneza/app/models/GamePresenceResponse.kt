/*
 * Carries presence counts for one gameIdentifier; every count defaults to zero.
 */
package com.evneza.app.models

data class GamePresenceResponse(
    val gameIdentifier: String = "",
    val playingCount: Int = 0,
    val totalOnline: Int = 0,
    val totalPlaying: Int = 0
)
