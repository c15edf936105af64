/*
 * Holds one rectangular button for the length of a press. It sets isPressed and sends the button's
 * mask down, suspends until the press ends, then clears the flag and sends the same mask up.
 */
package com.evneza.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/** Rectangular gamepad button: held down until released. */
internal suspend fun PressGestureScope.gamepadRectButtonPress(
    mask: Int,
    isPressed: MutableState<Boolean>,
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
) {
    isPressed.value = true
    onButtonDown(mask)
    // Returns whether the press was released or cancelled, so both outcomes reach the up call.
    tryAwaitRelease()
    isPressed.value = false
    onButtonUp(mask)
}
