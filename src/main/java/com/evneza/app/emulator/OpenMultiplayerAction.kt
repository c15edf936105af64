/*
 * Swaps the main menu for the multiplayer dialog by flipping the two visibility flags; it does not
 * resume the VM.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class OpenMultiplayerAction(
    private val showMenuDialog: MutableState<Boolean>,
    private val showMultiplayerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenuDialog.value = false
        showMultiplayerDialog.value = true
    }
}
