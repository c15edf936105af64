/*
 * Recenters the knob on a cancelled drag: both shared offsets return to zero and onMove receives
 * the neutral position (0, 0).
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class AnalogStickCenterOnCancel(
    private val onMove: (Float, Float) -> Unit,
    private val offsetXState: MutableState<Float>,
    private val offsetYState: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        offsetXState.value = 0f
        offsetYState.value = 0f
        onMove(0f, 0f)
    }
}
