/*
 * Releases buttons by clearing the given bits from the activity's packed input state.
 */
package com.evneza.app.emulator

class ClearInputBitsAction(private val activity: NativeEmulatorActivity) : (Int) -> Unit {
    override fun invoke(btnBits: Int) {
        // Example: state 0b0110 with btnBits 0b0010 leaves 0b0100, and all other buttons keep
        // their state.
        activity.inputState.intValue = activity.inputState.intValue and (btnBits.inv())
    }
}
