/*
 * Reports touch use to the gamepad manager, then ORs the touched button bits into inputState.
 */
package com.evneza.app.emulator

internal class TouchInputCallback(private val activity: NativeEmulatorActivity) : (Int) -> Unit {
    override fun invoke(buttons: Int) {
        activity.gamepadManager.onTouchScreen()
        activity.inputState.intValue = activity.inputState.intValue or buttons
    }
}
