/*
 * Passes multiplayer button presses to handleButtonAction unchanged, the same routing as the
 * single-player handlers.
 */
package com.evneza.app.emulator

internal class MultiplayerButtonActionHandler(
    private val activity: Ps2EmulatorActivity
) : (Int, Boolean) -> Unit {
    override fun invoke(button: Int, pressed: Boolean) {
        activity.handleButtonAction(button, pressed)
    }
}
