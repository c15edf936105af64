/*
 * Closes the subscription dialog and resumes emulation only if neither the main menu nor the
 * multiplayer dialog is still open, since either one keeps the VM paused.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class SubscriptionDismissAction(
    private val activity: Ps2EmulatorActivity,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>,
    private val showMultiplayerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialog.value = false
        if (!showMenuDialog.value && !showMultiplayerDialog.value) {
            activity.resumeVm()
        }
    }
}
