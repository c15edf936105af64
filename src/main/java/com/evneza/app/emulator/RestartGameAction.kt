/*
 * Menu actions that restart the current game and close the menu. The native version calls
 * resetGame with the ROM path, the in-memory ROM data and the console, then reapplies cheats and
 * clears isPausedByUser. The PS2 version restarts the emulator and then resumes the VM.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class RestartGameAction(private val activity: NativeEmulatorActivity, private val console: String?, private val showMenuDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        activity.surfaceView.resetGame(activity.resolvedRomFile.absolutePath, activity.romData, console)
        activity.applyAllCheats()
        showMenuDialog.value = false
        activity.isPausedByUser = false
        Toast.makeText(activity, "Game Restarted", Toast.LENGTH_SHORT).show()
    }
}

class Ps2RestartGameAction(
    private val activity: Ps2EmulatorActivity,
    private val showMenuDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activity.restartEmulator()
        showMenuDialog.value = false
        activity.resumeVm()
        Toast.makeText(activity, "Game Restarted", Toast.LENGTH_SHORT).show()
    }
}
