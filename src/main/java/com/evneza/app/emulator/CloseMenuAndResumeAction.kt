/*
 * Closes the menu dialog, clears the user-pause flag and resumes emulation, in that order.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class CloseMenuAndResumeAction(private val activity: NativeEmulatorActivity, private val showMenuDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMenuDialog.value = false; activity.isPausedByUser = false; activity.surfaceView.resumeEmulation() }
}
