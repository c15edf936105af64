/*
 * Completion callback for a cloud save download: once the file arrives it loads it as a state,
 * closes the menu and resumes emulation, with a toast for success or failure.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

class LoadCloudSaveAction(
    private val activity: Ps2EmulatorActivity,
    private val userSaveExists: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(downloaded: Boolean) {
        if (downloaded && activity.userSaveFile.exists()) {
            // Set before the load attempt, so the UI marks the save present even if loading it
            // fails.
            userSaveExists.value = true
            if (activity.performLoadState(0, activity.userSaveFile)) {
                showMenuDialog.value = false
                activity.resumeVm()
                Toast.makeText(activity, "☁️ Cloud Save Loaded!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Failed to load state", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, "Failed to download cloud save", Toast.LENGTH_SHORT).show()
        }
    }
}
