/*
 * Ends layout editing: it persists the current gamepad layout, leaves customize mode, resumes the
 * emulator, then confirms with a toast.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences

internal class SaveControlsAction(
    private val activity: Ps2EmulatorActivity,
    private val gamepadConfig: MutableState<GamepadLayoutConfig>,
    private val isCustomizeControlsMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        GamepadPreferences.saveConfig(activity, gamepadConfig.value)
        // Turning the flag off re-enables stick input, which AnalogStickHandler drops while it is
        // true.
        isCustomizeControlsMode.value = false
        activity.resumeVm()
        Toast.makeText(activity, "Controls Layout Saved!", Toast.LENGTH_SHORT).show()
    }
}
