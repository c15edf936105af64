/*
 * Restores the user save slot when its file exists and does nothing otherwise. On success it
 * reapplies all cheats, closes the menu and resumes. On failure it only shows a toast and leaves
 * the menu open.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class LoadStateAction(private val activity: NativeEmulatorActivity, private val showMenuDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { if (activity.userSaveFile.exists()) { if (activity.surfaceView.loadState(activity.userSaveFile.absolutePath)) { activity.applyAllCheats(); showMenuDialog.value = false; activity.isPausedByUser = false; activity.surfaceView.resumeEmulation(); Toast.makeText(activity, "Game Loaded!", Toast.LENGTH_SHORT).show() } else { Toast.makeText(activity, "Failed to load state", Toast.LENGTH_SHORT).show() } } }
}
