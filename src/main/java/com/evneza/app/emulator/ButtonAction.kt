/*
 * Callable that forwards each button press or release from the controls to the activity.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class ButtonAction(
    private val activity: Ps2EmulatorActivity,
    private val customizeControlsMode: MutableState<Boolean>
) : (Int, Boolean) -> Unit {
    override fun invoke(button: Int, pressed: Boolean) {
        // Events are dropped while customizing controls; a connected netplay client uses the
        // client handler, and anything else uses the local one.
        if (!customizeControlsMode.value) {
            if (activity.netplayManager.isConnected() && activity.netplayManager.role.value == NetplayRole.CLIENT) {
                activity.handleClientButtonAction(button, pressed)
            } else {
                activity.handleButtonAction(button, pressed)
            }
        }
    }
}
