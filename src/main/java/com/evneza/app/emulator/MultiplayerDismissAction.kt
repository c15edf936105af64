/*
 * Closes the multiplayer dialog and resumes emulation only when the main menu is not also open, so
 * the VM stays paused behind it.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class MultiplayerDismissAction(
    private val activity: Ps2EmulatorActivity,
    private val showMultiplayerDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMultiplayerDialog.value = false
        if (!showMenuDialog.value) {
            activity.resumeVm()
        }
    }
}
