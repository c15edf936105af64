/*
 * Turns each pointer event over the ABXY cluster into a bitmask of held buttons and reports only
 * the bits that changed since the last event. currentMask holds that mask from one event to the
 * next and is read, diffed and overwritten on every event. The loop ends on the first event in
 * which no pointer is pressed.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot

/** One pointer loop for the ABXY cluster. */
internal suspend fun AwaitPointerEventScope.actionButtonsClusterPointerLoop(
    centerAx: Float, centerAy: Float,
    centerBx: Float, centerBy: Float,
    centerXx: Float, centerXy: Float,
    centerYx: Float, centerYy: Float,
    hitRadiusPx: Float,
    bitA: Int, bitB: Int, bitX: Int, bitY: Int,
    midABx: Float, midABy: Float,
    comboRadiusPx: Float,
    midYBx: Float, midYBy: Float,
    midXYx: Float, midXYy: Float,
    midXAx: Float, midXAy: Float,
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
    currentMask: MutableIntState,
) {
    while (true) {
        val event = awaitPointerEvent()
        var mask = 0
        // A pointer sets the bit of every button whose centre lies within hitRadiusPx. It also
        // sets both bits of every adjacent pair whose midpoint lies within comboRadiusPx.
        // Overlapping zones just OR together, so one finger can hold two buttons.
        event.changes.filter { it.pressed }.forEach { change ->
            val x = change.position.x
            val y = change.position.y
            if (hypot(x - centerAx, y - centerAy) <= hitRadiusPx) mask = mask or bitA
            if (hypot(x - centerBx, y - centerBy) <= hitRadiusPx) mask = mask or bitB
            if (hypot(x - centerXx, y - centerXy) <= hitRadiusPx) mask = mask or bitX
            if (hypot(x - centerYx, y - centerYy) <= hitRadiusPx) mask = mask or bitY
            if (hypot(x - midABx, y - midABy) <= comboRadiusPx) mask = mask or bitA or bitB
            if (hypot(x - midYBx, y - midYBy) <= comboRadiusPx) mask = mask or bitY or bitB
            if (hypot(x - midXYx, y - midXYy) <= comboRadiusPx) mask = mask or bitX or bitY
            if (hypot(x - midXAx, y - midXAy) <= comboRadiusPx) mask = mask or bitX or bitA
        }

        // Diff against the previous mask. For example, previous 0b0101 and new 0b0110 give pressed
        // 0b0010 and released 0b0001.
        val pressed = mask and currentMask.intValue.inv()
        val released = currentMask.intValue and mask.inv()
        if (pressed != 0) onButtonDown(pressed)
        if (released != 0) onButtonUp(released)
        currentMask.intValue = mask

        if (event.changes.none { it.pressed }) {
            if (currentMask.intValue != 0) {
                onButtonUp(currentMask.intValue)
                currentMask.intValue = 0
            }
            break
        }
    }
}
