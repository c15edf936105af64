/*
 * Renders the reset dialog's cancel button. Its click runs CancelResetAndResumeAction with the
 * same shared dialog flags, so cancelling hides the confirmation and resumes play only when
 * nothing else is open.
 */
package com.evneza.app.emulator

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ResetCancelButton(
    private val activity: NativeEmulatorActivity,
    private val showResetConfirmDialog: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>,
    private val showCheatsDialog: MutableState<Boolean>,
    private val isCustomizeControlsMode: MutableState<Boolean>,
    private val showMultiplayerDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A new action is built on every recomposition. It holds references to the shared state
        // objects, so it reads the current flag values at click time.
        TextButton(
            onClick = CancelResetAndResumeAction(
                activity,
                showResetConfirmDialog,
                showMenuDialog,
                showCheatsDialog,
                isCustomizeControlsMode,
                showMultiplayerDialog,
            ),
            content = RestartDialogButtonLabels.cancelLabel,
        )
    }
}
