package com.evneza.app.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Updates the number of active players every 15 seconds; errors are ignored.
 */
class ActivePlayingCountPoller(
    private val queryId: String,
    private val activePlayingCount: MutableIntState
) {
    suspend fun run() {
        // Stops only on cancellation: a cancel swallowed by the catch is rethrown by delay.
        while (true) {
            try {
                val count = withContext(Dispatchers.IO) {
                    PlayingCountLoader(queryId).load()
                }
                activePlayingCount.intValue = count
            } catch (_: Exception) {
                // tried again on the next round
            }
            // Also waits after failures, so errors never spin the loop.
            delay(15_000)
        }
    }
}
