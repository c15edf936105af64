/*
 * Closes the subscription dialog and resumes play only when none of the five other overlays is
 * open. Its check includes the reset confirmation, making it the widest check among these resume
 * actions.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class HideSubscriptionDialogAndResumeAction(
    private val activity: NativeEmulatorActivity,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>,
    private val showCheatsDialog: MutableState<Boolean>,
    private val isCustomizeControlsMode: MutableState<Boolean>,
    private val showMultiplayerDialog: MutableState<Boolean>,
    private val showResetConfirmDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialog.value = false
        // Example: closing this dialog while the reset confirmation is still showing leaves the
        // game paused. That dialog's own close action resumes it later.
        if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value && !showMultiplayerDialog.value && !showResetConfirmDialog.value) {
            activity.isPausedByUser = false
            activity.surfaceView.resumeEmulation()
        }
    }
}
