/*
 * Restarts the current ROM from the reset dialog. It hides the dialog, reloads the game, reapplies
 * cheats, clears the user pause and shows a short toast.
 */
package com.evneza.app.emulator

import android.widget.Toast

import androidx.compose.runtime.MutableState

class ResetGameAction(
    private val activity: NativeEmulatorActivity,
    private val console: String?,
    private val showResetConfirmDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirmDialog.value = false
        activity.surfaceView.resetGame(activity.resolvedRomFile.absolutePath, activity.romData, console)
        // This runs after resetGame, so the cheats apply to the freshly loaded game.
        activity.applyAllCheats()
        activity.isPausedByUser = false
        Toast.makeText(activity, "Game Reset", Toast.LENGTH_SHORT).show()
    }
}
