/*
 * Closes the in-game menu and then resumes the emulator, undoing what PauseForSaveMenuAction sets
 * up.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class HideMenuAction(
    private val activity: Ps2EmulatorActivity,
    private val showMenuDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenuDialog.value = false
        activity.resumeVm()
    }
}
