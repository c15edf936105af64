/*
 * Marks the pause as user-initiated, pauses emulation, then opens the multiplayer dialog.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class PauseAndShowMultiplayer(private val activity: NativeEmulatorActivity, private val showMultiplayerDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { activity.isPausedByUser = true; activity.surfaceView.pauseEmulation(); showMultiplayerDialog.value = true }
}
