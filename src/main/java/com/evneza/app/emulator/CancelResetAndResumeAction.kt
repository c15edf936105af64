/*
 * Closes the reset confirmation dialog and resumes emulation, but only when the menu, cheats,
 * control-customization and multiplayer overlays are all closed. Cancelling the reset therefore
 * never unpauses a game that another overlay still holds.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class CancelResetAndResumeAction(
    private val activity: NativeEmulatorActivity,
    private val showResetConfirmDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>,
    private val showCheatsDialog: MutableState<Boolean>,
    private val isCustomizeControlsMode: MutableState<Boolean>,
    private val showMultiplayerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirmDialog.value = false
        // All four flags must be false. If any one is true, both the pause flag and emulation stay
        // as they are.
        if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value && !showMultiplayerDialog.value) {
            activity.isPausedByUser = false
            activity.surfaceView.resumeEmulation()
        }
    }
}
