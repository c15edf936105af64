/*
 * Menu action that writes the running game's state to the user save file and uploads that file as
 * a cloud save. It requires a signed-in user and an active subscription. Without a subscription it
 * closes the menu and shows the subscription dialog instead. Unlike the fetch action, it leaves
 * the menu open and reports the result only through toasts.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager

internal class UploadSaveAction(private val activity: NativeEmulatorActivity, private val console: String?, private val showMenuDialog: MutableState<Boolean>, private val showSubscriptionDialog: MutableState<Boolean>, private val userSaveExists: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val user = AuthManager.auth.currentUser
        if (user == null) {
            Toast.makeText(activity, "Sign in required for Cloud Saves", Toast.LENGTH_SHORT).show()
            return
        }
    
        if (!SubscriptionManager.isSubscribed.value) { 
            showMenuDialog.value = false
            showSubscriptionDialog.value = true
            return
        }
        
        // Capture the current emulator state into the user save file, then upload that file.
        // The upload only runs when saveState reports success, so a failed capture sends nothing.
        if (activity.surfaceView.saveState(activity.userSaveFile.absolutePath)) {
            // The flag follows the local file, so it stays true even if the upload below fails.
            userSaveExists.value = true

            Toast.makeText(activity, "☁️ Uploading to Evneza Cloud...", Toast.LENGTH_SHORT).show()
            // From this action, saveType is always "manual" and slot is always 0.
            CloudSaveManager.uploadSave(
                userId = user.uid,
                userEmail = user.email,
                gameTitle = activity.resolvedRomFile.nameWithoutExtension,
                console = console ?: "RETRO",
                saveType = "manual",
                slot = 0,
                saveFile = activity.userSaveFile
            ) { result ->
                result.onSuccess { msg ->
                    Toast.makeText(activity, "☁️ $msg", Toast.LENGTH_SHORT).show()
                }
                result.onFailure { error ->
                    Toast.makeText(activity, "Cloud Upload: ${error.message}", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Toast.makeText(activity, "Failed to capture save state", Toast.LENGTH_SHORT).show()
        }
    }
}
