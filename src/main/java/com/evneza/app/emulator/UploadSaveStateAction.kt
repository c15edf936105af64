/*
 * Manual cloud upload from the menu: it requires a signed-in user and sends non-subscribers to the
 * subscription dialog. It then captures a state into the user save file and uploads it, with the
 * result going to the activity's cloudUploadResult.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager

class UploadSaveStateAction(
    private val activity: Ps2EmulatorActivity,
    private val showMenuDialog: MutableState<Boolean>,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val userSaveExists: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val user = AuthManager.auth.currentUser
        if (user == null) {
            Toast.makeText(activity, "Sign in required for Cloud Saves", Toast.LENGTH_SHORT).show()
            return
        }
        
        val isPro = SubscriptionManager.isSubscribed.value
        if (!isPro) {
            // The menu is hidden first so only the subscription dialog shows; that dialog's
            // dismiss action resumes the VM only if no other dialog is open.
            showMenuDialog.value = false
            showSubscriptionDialog.value = true
            return
        }

        // Slot 0 and userSaveFile match what LoadCloudSaveAction loads back after a download.
        if (activity.performSaveState(0, activity.userSaveFile)) {
            userSaveExists.value = true
            Toast.makeText(activity, "☁️ Uploading to Evneza Cloud...", Toast.LENGTH_SHORT).show()
            
            CloudSaveManager.uploadSave(
                user.uid,
                user.email,
                activity.resolvedRomFile.nameWithoutExtension,
                "ps2",
                "manual",
                0,
                activity.userSaveFile,
                activity::cloudUploadResult
            )
        } else {
            Toast.makeText(activity, "Failed to capture save state", Toast.LENGTH_SHORT).show()
        }
    }
}
