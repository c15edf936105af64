/*
 * Same pass-through as ButtonActionHandler: each button code and press state goes unchanged to
 * handleButtonAction.
 */
package com.evneza.app.emulator

internal class ButtonActionHandlerAlt(
    private val activity: Ps2EmulatorActivity
) : (Int, Boolean) -> Unit {
    override fun invoke(button: Int, pressed: Boolean) {
        activity.handleButtonAction(button, pressed)
    }
}
