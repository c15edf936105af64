package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class ShowMultiplayerAction(private val showMenuDialogDelegate: MutableState<Boolean>, private val showMultiplayerDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The menu is closed first so that only the multiplayer dialog shows.
        showMenuDialogDelegate.value = false
        showMultiplayerDialogDelegate.value = true
    }
}
