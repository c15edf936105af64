/*
 * Turns each drag delta into a knob offset held inside a circle of radius maxRadiusPx. The offset
 * is stored in the shared offset states, which the recentering handlers later zero. It is then
 * reported through onMove as a fraction of that radius.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.hypot

internal class AnalogStickDragHandler(
    private val maxRadiusPx: Float,
    private val onMove: (Float, Float) -> Unit,
    private val offsetXState: MutableState<Float>,
    private val offsetYState: MutableState<Float>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val newX = offsetXState.value + dragAmount.x
        val newY = offsetYState.value + dragAmount.y
        val distance = hypot(newX, newY)
        // Keep the knob inside the stick's radius
        if (distance <= maxRadiusPx) {
            offsetXState.value = newX
            offsetYState.value = newY
        } else {
            // Moves the point back onto the rim in the same direction: with radius 100 and a new
            // position of (120, 160), the distance is 200, the scale is 0.5 and the result is (60,
            // 80).
            val scale = maxRadiusPx / distance
            offsetXState.value = newX * scale
            offsetYState.value = newY * scale
        }
        // Report the position scaled to the radius
        val normalizedX = offsetXState.value / maxRadiusPx
        // Because of the clamp above, each reported component lies between -1 and 1.
        val normalizedY = offsetYState.value / maxRadiusPx
        onMove(normalizedX, normalizedY)
    }
}
