/*
 * Marks the pause as user-initiated, pauses emulation, then opens the reset confirmation that back
 * can dismiss.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class PauseAndShowResetConfirm(private val activity: NativeEmulatorActivity, private val showResetConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { activity.isPausedByUser = true; activity.surfaceView.pauseEmulation(); showResetConfirmDialog.value = true }
}
