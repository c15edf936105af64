package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

class RestartGameAction(
    private val activity: Ps2EmulatorActivity,
    private val showMenuDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden and the VM resumed after the restart, so the new session runs
        // immediately.
        activity.restartEmulator()
        showMenuDialog.value = false
        activity.resumeVm()
        Toast.makeText(activity, "Game Restarted", Toast.LENGTH_SHORT).show()
    }
}
