/*
 * Handles the back press on the emulator screen by closing the topmost open overlay first, in this
 * order: subscription dialog, reset confirmation, multiplayer dialog, control customization,
 * cheats, then menu. Emulation resumes only if no other pausing overlay is still open after that
 * overlay closes. With nothing open, back auto-saves, may sync to the cloud, stops the game and
 * finishes the activity.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences

// OnBackPressed handler lambda
internal class BackPressHandler(private val activity: NativeEmulatorActivity, private val console: String?, private val showSubscriptionDialog: MutableState<Boolean>, private val showMenuDialog: MutableState<Boolean>, private val showCheatsDialog: MutableState<Boolean>, private val isCustomizeControlsMode: MutableState<Boolean>, private val showMultiplayerDialog: MutableState<Boolean>, private val showResetConfirmDialog: MutableState<Boolean>, private val gamepadConfig: MutableState<GamepadLayoutConfig>) : (OnBackPressedCallback) -> Unit {
    /**
     * Each branch checks only the overlays later in the order, since earlier ones are already
     * known to be closed. For example, with both the subscription dialog and the menu open, back
     * closes the subscription dialog and the game stays paused. Leaving customization saves the
     * layout, just as the save action does. Closing cheats does not change the pause state.
     */
    override fun invoke(callback: OnBackPressedCallback) { if (showSubscriptionDialog.value) { showSubscriptionDialog.value = false; if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value && !showMultiplayerDialog.value && !showResetConfirmDialog.value) { activity.isPausedByUser = false; activity.surfaceView.resumeEmulation() } } else if (showResetConfirmDialog.value) { showResetConfirmDialog.value = false; if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value && !showMultiplayerDialog.value) { activity.isPausedByUser = false; activity.surfaceView.resumeEmulation() } } else if (showMultiplayerDialog.value) { showMultiplayerDialog.value = false; if (!showMenuDialog.value && !showCheatsDialog.value && !isCustomizeControlsMode.value) { activity.isPausedByUser = false; activity.surfaceView.resumeEmulation() } } else if (isCustomizeControlsMode.value) { GamepadPreferences.saveConfig(activity, gamepadConfig.value); isCustomizeControlsMode.value = false; activity.isPausedByUser = false; activity.surfaceView.resumeEmulation(); Toast.makeText(activity, "Controls layout saved!", Toast.LENGTH_SHORT).show() } else if (showCheatsDialog.value) { showCheatsDialog.value = false } else if (showMenuDialog.value) { showMenuDialog.value = false; activity.isPausedByUser = false; activity.surfaceView.resumeEmulation() } else { 
                // The auto-save is written before syncing, because the sync uploads this same
                // file.
                activity.surfaceView.saveState(activity.autoSaveFile.absolutePath)
                val currentUser = AuthManager.auth.currentUser
                // Sync runs only for a signed-in user while SubscriptionManager reports a
                // subscription. A null console is sent as "RETRO".
                if (currentUser != null && SubscriptionManager.isSubscribed.value) {
                    CloudSaveManager.autoSyncSaveOnExit(currentUser.uid, currentUser.email, activity.resolvedRomFile.nameWithoutExtension, console ?: "RETRO", activity.autoSaveFile)
                }
                // The game is stopped before the activity finishes.
                activity.surfaceView.stopGame(); activity.finish() } }
}
