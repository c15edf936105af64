/*
 * Wraps the activity's button handler as an (Int, Boolean) callback, passing code and press state
 * unchanged.
 */
package com.evneza.app.emulator

internal class ButtonActionHandler(
    private val activity: Ps2EmulatorActivity
) : (Int, Boolean) -> Unit {
    override fun invoke(button: Int, pressed: Boolean) {
        activity.handleButtonAction(button, pressed)
    }
}
