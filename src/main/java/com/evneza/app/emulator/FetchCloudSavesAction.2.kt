package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager

/**
 * Menu action that fetches the user's cloud saves. It uses the same sign-in and subscription
 * gating as the upload action.
 */
class FetchCloudSavesAction(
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
        
        val isPro = SubscriptionManager.isSubscribed().value
        if (!isPro) {
            showMenuDialog.value = false
            showSubscriptionDialog.value = true
            return
        }
        
        Toast.makeText(activity, "☁️ Fetching Cloud Saves...", Toast.LENGTH_SHORT).show()
        // Choosing the matching save and downloading it both happen in CloudSavesFoundAction, once
        // the list arrives.
        CloudSaveManager.fetchCloudSaves(user.uid, CloudSavesFoundAction(activity, userSaveExists, showMenuDialog))
    }
}
