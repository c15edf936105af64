/*
 * Swaps the menu dialog for the multiplayer dialog by clearing one Compose flag and setting the
 * other.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class ShowMultiplayerAction(private val showMenuDialog: MutableState<Boolean>, private val showMultiplayerDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenuDialog.value = false
        showMultiplayerDialog.value = true
    }
}
