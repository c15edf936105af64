/*
 * Pauses emulation and records that the user caused the pause. It then works out whether a user
 * save is available before opening the menu dialog.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class PauseMenuAction(
    private val activity: NativeEmulatorActivity,
    private val userSaveExists: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activity.isPausedByUser = true
        activity.surfaceView.pauseEmulation()
        // A save counts only if the file exists and is non-empty, so a zero-length file leaves the
        // flag false.
        userSaveExists.value = activity.userSaveFile.exists() && activity.userSaveFile.length() > 0
        showMenuDialog.value = true
    }
}
