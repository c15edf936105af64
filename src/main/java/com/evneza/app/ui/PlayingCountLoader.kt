package com.evneza.app.ui

import com.evneza.app.network.PresenceManager

/**
 * Loads the playing count from getGamePresenceCount for [ActivePlayingCountPoller].
 */
class PlayingCountLoader(
    private val queryId: String
) {
    /**
     * Suspends until the presence count arrives; any exception reaches the caller.
     */
    suspend fun load(): Int {
        return PresenceManager.getGamePresenceCount(queryId)
    }
}
