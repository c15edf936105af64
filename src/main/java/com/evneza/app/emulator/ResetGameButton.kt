/*
 * Renders the red confirm button of the reset dialog. A click runs ResetGameAction for the current
 * ROM and console, and the label comes from RestartDialogButtonLabels.
 */
package com.evneza.app.emulator

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class ResetGameButton(
    private val activity: NativeEmulatorActivity,
    private val console: String?,
    private val showResetConfirmDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = ResetGameAction(activity, console, showResetConfirmDialog),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
            content = RestartDialogButtonLabels.restartLabel,
        )
    }
}
