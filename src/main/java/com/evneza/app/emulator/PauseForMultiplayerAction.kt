/*
 * Pauses the emulator before showing the multiplayer dialog, so the game is halted while it is
 * open.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class PauseForMultiplayerAction(
    private val activity: Ps2EmulatorActivity,
    private val showMultiplayerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activity.pauseVm()
        showMultiplayerDialog.value = true
    }
}
