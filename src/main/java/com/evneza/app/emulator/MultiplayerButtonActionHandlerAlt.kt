/*
 * Identical pass-through to handleButtonAction; the button code and pressed flag are not altered.
 */
package com.evneza.app.emulator

internal class MultiplayerButtonActionHandlerAlt(
    private val activity: Ps2EmulatorActivity
) : (Int, Boolean) -> Unit {
    override fun invoke(button: Int, pressed: Boolean) {
        activity.handleButtonAction(button, pressed)
    }
}
