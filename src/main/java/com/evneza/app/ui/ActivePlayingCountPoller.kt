package com.evneza.app.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Aggiorna il numero di giocatori attivi ogni 15 secondi; gli errori vengono ignorati.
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
                // si riprova al prossimo giro
            }
            // Also waits after failures, so errors never spin the loop.
            delay(15_000)
        }
    }
}
