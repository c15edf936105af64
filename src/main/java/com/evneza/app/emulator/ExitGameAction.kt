/*
 * Leaves the game. It writes an auto-save state, uploads that file when the user is signed in and
 * subscribed, then stops the core and finishes the activity.
 */
package com.evneza.app.emulator

import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager

class ExitGameAction(
    private val activity: NativeEmulatorActivity,
    private val console: String?,
) : () -> Unit {
    override fun invoke() {
        // The save is written first so the sync below receives the state just taken.
        activity.surfaceView.saveState(activity.autoSaveFile.absolutePath)
        val user = AuthManager.auth.currentUser
        if (user != null && SubscriptionManager.isSubscribed.value) {
            // When console is null, "RETRO" is passed instead.
            CloudSaveManager.autoSyncSaveOnExit(
                user.uid,
                user.email,
                activity.resolvedRomFile.nameWithoutExtension,
                console ?: "RETRO",
                activity.autoSaveFile,
            )
        }
        // The core is stopped only after saving, so the state is captured while the game is still
        // loaded.
        activity.surfaceView.stopGame()
        activity.finish()
    }
}
