package com.evneza.app.ui

import androidx.compose.runtime.MutableState

/**
 * Same clearing as DeleteConfirmAction, minus the file removal.
 */
internal class ClearGameToDeleteAction(
    private val gameToDelete: MutableState<DownloadedGame?>
) : () -> Unit {
    // Dismisses the pending deletion without deleting anything.
    override fun invoke() {
        gameToDelete.value = null
    }
}
