package com.evneza.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DeleteConfirmAction(
    private val target: DownloadedGame,
    private val coroutineScope: CoroutineScope,
    private val gameToDelete: MutableState<DownloadedGame?>,
    private val context: Context
) : () -> Unit {
    // Clears the pending deletion, then removes the game's files on the IO dispatcher.
    override fun invoke() {
        // Clearing the state first closes the prompt at once; the deletion below uses the captured
        // target, so it is unaffected.
        gameToDelete.value = null
        coroutineScope.launch(Dispatchers.IO) {
            deleteDownloadedGame(context, target)
        }
    }
}
