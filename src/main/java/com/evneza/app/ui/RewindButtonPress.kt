/*
 * Runs rewind for the length of a press: it starts on touch and stops when the press ends.
 */
package com.evneza.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.rewindButtonPress(
    isPressed: MutableState<Boolean>,
    onRewindStart: () -> Unit,
    onRewindStop: () -> Unit,
) {
    isPressed.value = true
    onRewindStart()
    // finally resets the flag and stops rewind even if the coroutine is cancelled while waiting.
    try {
        tryAwaitRelease()
    } finally {
        isPressed.value = false
        onRewindStop()
    }
}
