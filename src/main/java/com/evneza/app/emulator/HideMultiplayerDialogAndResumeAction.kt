/*
 * Closes the multiplayer dialog and clears the user pause, resuming emulation only when the menu,
 * cheats dialog and control customization are all closed.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class HideMultiplayerDialogAndResumeAction(
    private val activity: NativeEmulatorActivity,
    private val showMultiplayerDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>,
    private val showCheatsDialog: MutableState<Boolean>,
    private val isCustomizeControlsMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMultiplayerDialog.value = false
        // The reset confirmation flag is not part of this check.
        if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value) {
            activity.isPausedByUser = false
            activity.surfaceView.resumeEmulation()
        }
    }
}
