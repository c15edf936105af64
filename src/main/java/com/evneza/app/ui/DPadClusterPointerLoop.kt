/*
 * Maps pressed pointers on a d-pad to direction bits by their angle around the pad centre. It then
 * reports only the changed bits against currentMask, in the same way as the ABXY loop.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * centerPx serves as both the x and the y centre.
 */
internal suspend fun AwaitPointerEventScope.dPadClusterPointerLoop(
    centerPx: Float,
    deadzonePx: Float,
    bitUp: Int,
    bitDown: Int,
    bitLeft: Int,
    bitRight: Int,
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
    currentMask: MutableIntState,
) {
    while (true) {
        val event = awaitPointerEvent()
        var mask = 0
        event.changes.filter { it.pressed }.forEach { change ->
            val wx = change.position.x
            val wy = change.position.y
            val dx = wx - centerPx
            val dy = wy - centerPx
            val distance = hypot(dx, dy)
            // A pointer inside the deadzone adds no bits, so a finger resting at the centre
            // releases every direction.
            if (distance <= deadzonePx) return@forEach

            // atan2 gives -180 to 180 degrees, and screen y grows downward, so negative angles
            // point up. The 45-degree overlaps set two bits. For example, -45 falls in both the up
            // and the right range, while 180 falls outside -112.5..112.5 and gives left only.
            val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
            if (angle in -157.5..-22.5) mask = mask or bitUp
            if (angle in 22.5..157.5) mask = mask or bitDown
            if (angle !in -112.5..112.5) mask = mask or bitLeft
            if (angle in -67.5..67.5) mask = mask or bitRight
        }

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
