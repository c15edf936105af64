package com.evneza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// --- D-PAD ---

@Composable
fun DPadCluster(
    bitUp: Int, bitDown: Int, bitLeft: Int, bitRight: Int,
    onButtonDown: (Int) -> Unit, onButtonUp: (Int) -> Unit,
    isEditMode: Boolean = false, modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val activeMask = remember { mutableIntStateOf(0) }
    val totalSize = 136.dp
    val centerPx = with(density) { totalSize.toPx() } / 2f
    val deadZonePx = with(density) { 14.dp.toPx() }
    val btnSize = 44.dp

    Box(modifier = modifier
        .size(totalSize)
        .then(if (!isEditMode) Modifier.pointerInput(Unit, remember<suspend PointerInputScope.() -> Unit>(centerPx, deadZonePx, bitUp, bitDown, bitLeft, bitRight, activeMask, onButtonDown, onButtonUp) {
            {
                awaitEachGesture {
                    // Reports newly pressed and released direction bits, then stores the new mask
                    val applyMask = { newMask: Int ->
                        val oldMask = activeMask.intValue
                        for (bit in intArrayOf(bitUp, bitDown, bitLeft, bitRight)) {
                            // Only transitions are reported, so holding a direction while moving
                            // sends no repeated down events.
                            if ((newMask and bit) != 0 && (oldMask and bit) == 0) onButtonDown(bit)
                            if ((oldMask and bit) != 0 && (newMask and bit) == 0) onButtonUp(bit)
                        }
                        activeMask.intValue = newMask
                    }
                    val down = awaitFirstDown()
                    // Only the first finger is followed; other pointers in the gesture are
                    // ignored.
                    val pointerId = down.id
                    var position = down.position
                    while (true) {
                        // Directions outside the dead zone around the center are pressed
                        val dx = position.x - centerPx
                        val dy = position.y - centerPx
                        var newMask = 0
                        // Axes are tested independently, so diagonals press two bits. With the
                        // 136dp box the center is 68dp; a touch at (40dp, 40dp) gives dx = dy =
                        // -28dp, beyond the 14dp dead zone, so Up and Left are both pressed.
                        if (dy < -deadZonePx) newMask = newMask or bitUp
                        if (dy > deadZonePx) newMask = newMask or bitDown
                        if (dx < -deadZonePx) newMask = newMask or bitLeft
                        if (dx > deadZonePx) newMask = newMask or bitRight
                        // Applied before the first wait, so the initial touch presses a direction
                        // without needing a move.
                        applyMask(newMask)
                        val event = awaitPointerEvent()
                        // A missing tracked pointer ends the gesture the same way a lift does, so
                        // its directions are released below.
                        val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                        if (!change.pressed) break
                        // Consuming the move keeps other handlers from acting on the same drag.
                        change.consume()
                        position = change.position
                    }
                    // Releasing every bit after the loop keeps a direction from staying pressed
                    // once the finger is gone.
                    applyMask(0)
                }
            }
        }) else Modifier),
        contentAlignment = Alignment.Center) {
        Box(modifier = Modifier.align(Alignment.TopCenter).offset(y = 4.dp)) { VisualActionButton("\u25b2", btnSize, (activeMask.intValue and bitUp) != 0, Color(0xBB444444), Color(0xFF777777)) }
        Box(modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-4).dp)) { VisualActionButton("\u25bc", btnSize, (activeMask.intValue and bitDown) != 0, Color(0xBB444444), Color(0xFF777777)) }
        Box(modifier = Modifier.align(Alignment.CenterStart).offset(x = 4.dp)) { VisualActionButton("\u25c0", btnSize, (activeMask.intValue and bitLeft) != 0, Color(0xBB444444), Color(0xFF777777)) }
        Box(modifier = Modifier.align(Alignment.CenterEnd).offset(x = (-4).dp)) { VisualActionButton("\u25b6", btnSize, (activeMask.intValue and bitRight) != 0, Color(0xBB444444), Color(0xFF777777)) }
        Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(Color(0x77333333)))
    }
}
