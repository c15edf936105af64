/*
 * Pauses the emulator and opens the menu.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class PauseForSaveMenuAction(
    private val activity: Ps2EmulatorActivity,
    private val userSaveExists: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activity.pauseVm()
        // Rechecked on each open, so the flag reflects any save file created or deleted since the
        // last one.
        userSaveExists.value = activity.userSaveFile.exists()
        showMenuDialog.value = true
    }
}
