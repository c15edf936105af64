/*
 * Moves the action buttons by dragging: each delta is added to the action offsets of the config
 * captured at construction, and the copy goes to onConfigChanged. Successive deltas add up only if
 * a new handler is built from each updated config.
 */
package com.evneza.app.emulator

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import com.evneza.app.ui.GamepadLayoutConfig

internal class GamepadActionDragHandler(
    private val onConfigChanged: (GamepadLayoutConfig) -> Unit,
    private val config: GamepadLayoutConfig,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        onConfigChanged(config.copy(
            actionOffsetX = config.actionOffsetX + dragAmount.x,
            actionOffsetY = config.actionOffsetY + dragAmount.y,
        ))
    }
}
