/*
 * Moves the startSelect buttons by adding each drag delta to their stored offsets and passing the
 * updated config on.
 */
package com.evneza.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class VirtualGamepadOverlayDragStartSelect(
    private val onConfigChanged: (GamepadLayoutConfig) -> Unit,
    private val config: GamepadLayoutConfig
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Only the startSelect offsets change, and copy keeps every other layout field as the held
        // config has it.
        onConfigChanged(
            config.copy(
                startSelectOffsetX = config.startSelectOffsetX + offset.x,
                startSelectOffsetY = config.startSelectOffsetY + offset.y
            )
        )
    }
}
