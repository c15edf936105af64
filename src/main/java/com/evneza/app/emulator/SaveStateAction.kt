/*
 * Writes a state to the user save file and sets userSaveExists to true only on success. Either way
 * the result is shown in a toast, and the menu and pause are left unchanged.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveStateAction(private val activity: NativeEmulatorActivity, private val userSaveExists: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { if (activity.surfaceView.saveState(activity.userSaveFile.absolutePath)) { userSaveExists.value = true; Toast.makeText(activity, "Game Saved Successfully!", Toast.LENGTH_SHORT).show() } else { Toast.makeText(activity, "Failed to save state", Toast.LENGTH_SHORT).show() } }
}
