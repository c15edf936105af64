/*
 * Moves the action buttons by adding each drag delta to their stored offsets and passing the
 * updated config on.
 */
package com.evneza.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class VirtualGamepadOverlayDragAction(
    private val onConfigChanged: (GamepadLayoutConfig) -> Unit,
    private val config: GamepadLayoutConfig
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Each call adds its delta to the config held since construction, so X 40 with a drag of 5
        // gives 45.
        onConfigChanged(
            config.copy(
                actionOffsetX = config.actionOffsetX + offset.x,
                actionOffsetY = config.actionOffsetY + offset.y
            )
        )
    }
}
