/*
 * Decides what a back press does on the emulator screen by closing the topmost open layer first.
 * The checks run in this order: customize mode, subscription dialog, multiplayer dialog, menu
 * dialog, and exitAndSave only when none of these is open. Closing a dialog resumes the VM only if
 * none of the other two dialogs remains open.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences

internal fun Ps2EmulatorActivity.handleBackPress(
    callback: OnBackPressedCallback,
    isCustomizeControlsMode: MutableState<Boolean>,
    gamepadConfig: MutableState<GamepadLayoutConfig>,
    showSubscriptionDialog: MutableState<Boolean>,
    showMenuDialog: MutableState<Boolean>,
    showMultiplayerDialog: MutableState<Boolean>
) {
                // Leaving customize mode saves the current layout through GamepadPreferences
                // before the VM resumes.
                if (isCustomizeControlsMode.value) {
                    GamepadPreferences.saveConfig(
                        this@handleBackPress,
                        gamepadConfig.value
                    )
                    isCustomizeControlsMode.value = false
                    resumeVm()
                    Toast.makeText(
                        this@handleBackPress,
                        "Controls Layout Saved!",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (showSubscriptionDialog.value) {
                    showSubscriptionDialog.value = false
                    // The subscription dialog can sit over the menu or multiplayer dialog, so the
                    // VM stays paused while either is still open. For example, closing it over the
                    // menu leaves the menu showing and the VM paused.
                    if (!showMenuDialog.value && !showMultiplayerDialog.value) resumeVm()
                } else if (showMultiplayerDialog.value) {
                    showMultiplayerDialog.value = false
                    // The subscription check already ran, so only the menu dialog can keep the VM
                    // paused here.
                    if (!showMenuDialog.value) resumeVm()
                } else if (showMenuDialog.value) {
                    showMenuDialog.value = false
                    resumeVm()
                } else {
                    exitAndSave()
                }
}
