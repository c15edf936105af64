/*
 * Replaces the current gamepad layout with the default from GamepadPreferences.resetConfig and
 * confirms with a toast. It leaves customization mode and the pause unchanged, so editing
 * continues.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences

internal class ResetGamepadConfigAction(private val activity: NativeEmulatorActivity, private val gamepadConfig: MutableState<GamepadLayoutConfig>) : () -> Unit {
    override fun invoke() { gamepadConfig.value = GamepadPreferences.resetConfig(activity); Toast.makeText(activity, "Reset to default positions", Toast.LENGTH_SHORT).show() }
}
