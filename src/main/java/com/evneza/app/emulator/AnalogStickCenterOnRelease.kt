/*
 * Recenters the knob when the drag ends, zeroing the shared offsets before onMove reports (0, 0),
 * so the drawn knob and the reported position agree.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class AnalogStickCenterOnRelease(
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
