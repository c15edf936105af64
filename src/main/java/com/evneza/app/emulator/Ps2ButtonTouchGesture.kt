package com.evneza.app.emulator

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.ps2ButtonTouchGesture(
    onPressedChange: (Boolean) -> Unit,
    onButtonAction: (Int, Boolean) -> Unit,
    btnCode: Int,
) {
    // A press starts even if another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false).consume()
    onPressedChange(true)
    onButtonAction(btnCode, true)

    var pulseJob: Job? = null

    // The face buttons toggle repeatedly while held
    if (btnCode == Ps2ButtonConstants.CROSS ||
        btnCode == Ps2ButtonConstants.CIRCLE ||
        btnCode == Ps2ButtonConstants.SQUARE ||
        btnCode == Ps2ButtonConstants.TRIANGLE
    ) {
        pulseJob = CoroutineScope(Dispatchers.Main).launch {
            // Pulsing waits 140 ms, then flips every 33 ms, starting with a release after the
            // initial press. It runs on the main thread, as the gesture does, so no pulse can
            // come after the cancel below.
            delay(140L)
            var toggle = false
            while (isActive) {
                onButtonAction(btnCode, toggle)
                toggle = !toggle
                delay(33L)
            }
        }
    }

    try {
        var event = awaitPointerEvent()
        while (true) {
            event.changes.forEach { it.consume() }
            // The loop ends only when no pointer is still pressed.
            if (event.changes.none { it.pressed }) break
            event = awaitPointerEvent()
        }
    } finally {
        pulseJob?.cancel()
    }
    onPressedChange(false)
    onButtonAction(btnCode, false)
}
