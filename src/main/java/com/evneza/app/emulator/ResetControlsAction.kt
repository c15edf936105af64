/*
 * Swaps in the default layout from GamepadPreferences.resetConfig and shows a toast; customize
 * mode and the emulator's pause state are left unchanged.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences

internal class ResetControlsAction(
    private val activity: Ps2EmulatorActivity,
    private val gamepadConfig: MutableState<GamepadLayoutConfig>
) : () -> Unit {
    override fun invoke() {
        gamepadConfig.value = GamepadPreferences.resetConfig(activity)
        Toast.makeText(activity, "Controls Reset to Default", Toast.LENGTH_SHORT).show()
    }
}
