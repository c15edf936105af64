/*
 * Closes the reset confirmation dialog and resumes emulation only when no menu, cheats,
 * control-customization or multiplayer overlay remains open. Its steps match
 * CancelResetAndResumeAction exactly.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class HideResetDialogAndResumeAction(
    private val activity: NativeEmulatorActivity,
    private val showResetConfirmDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>,
    private val showCheatsDialog: MutableState<Boolean>,
    private val isCustomizeControlsMode: MutableState<Boolean>,
    private val showMultiplayerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirmDialog.value = false
        // If any one of these is still open, the game stays paused and isPausedByUser is left
        // unchanged.
        if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value && !showMultiplayerDialog.value) {
            activity.isPausedByUser = false
            activity.surfaceView.resumeEmulation()
        }
    }
}
