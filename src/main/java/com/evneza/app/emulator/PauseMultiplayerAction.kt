/*
 * Pauses emulation as a user pause, then shows the multiplayer dialog; unlike the pause menu, it
 * does not check the save file.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class PauseMultiplayerAction(
    private val activity: NativeEmulatorActivity,
    private val showMultiplayerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activity.isPausedByUser = true
        activity.surfaceView.pauseEmulation()
        showMultiplayerDialog.value = true
    }
}
