/*
 * Persists the edited gamepad layout, leaves customization mode, clears the user-pause flag and
 * resumes emulation, then confirms with a toast. The back handler runs the same steps, so both
 * ways out save the layout.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences

internal class SaveGamepadConfigAction(private val activity: NativeEmulatorActivity, private val gamepadConfig: MutableState<GamepadLayoutConfig>, private val isCustomizeControlsMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { GamepadPreferences.saveConfig(activity, gamepadConfig.value); isCustomizeControlsMode.value = false; activity.isPausedByUser = false; activity.surfaceView.resumeEmulation(); Toast.makeText(activity, "Controls layout saved!", Toast.LENGTH_SHORT).show() }
}
