/*
 * Forwards analog stick motion from the on-screen controls to the activity, choosing the netplay
 * client path when connected as a client and the local right or left stick otherwise.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class AnalogStickHandler(
    private val activity: Ps2EmulatorActivity,
    private val isCustomizeControlsMode: MutableState<Boolean>
) : (Boolean, Float, Float) -> Unit {
    override fun invoke(isRight: Boolean, x: Float, y: Float) {
        // Moves are ignored while layout editing is active.
        if (!isCustomizeControlsMode.value) {
            if (activity.netplayManager.isConnected() && activity.netplayManager.role.value == NetplayRole.CLIENT) {
                activity.handleClientAnalogMove(isRight, x, y)
            } else {
                if (isRight) {
                    activity.handleStickR(x, y)
                } else {
                    activity.handleStickL(x, y)
                }
            }
        }
    }
}
