package com.evneza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun ActionButtonsCluster(
    bitA: Int,
    bitB: Int,
    bitX: Int,
    bitY: Int,
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
    console: String? = null,
    isTurbo: Boolean = false,
    isEditMode: Boolean = false,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val pressedMask = remember { mutableIntStateOf(0) }
    val clusterSize = 136.dp
    val sizeDp = 46.dp
    // Worked geometry: the cluster is 136dp, so the centre is at 68dp and the buttons sit 38dp
    // from it, at 30dp and 106dp. These match the drawn buttons (46dp wide, offset 7dp, so centred
    // at 7 + 23 = 30dp).
    val sizePx = with(density) { clusterSize.toPx() }
    val centerPx = sizePx / 2f
    val distPx = with(density) { 38.dp.toPx() }
    // The 28dp hit radius is wider than the 23dp drawn radius, so slightly missed touches still
    // register.
    val hitRadius = with(density) { 28.dp.toPx() }
    val comboRadius = with(density) { 26.dp.toPx() }

    val topY = centerPx - distPx
    val bottomY = centerPx + distPx
    val leftX = centerPx - distPx
    val rightX = centerPx + distPx

    // The combo centres lie halfway between the cluster centre and each button, for example (49dp,
    // 49dp) for top-left. That is about 27dp from each neighbouring button centre, so a 26dp combo
    // zone never covers a button's centre.
    val midTL_x = (leftX + centerPx) / 2f;
    val midTL_y = (topY + centerPx) / 2f
    val midTR_x = (rightX + centerPx) / 2f;
    val midTR_y = (topY + centerPx) / 2f
    val midBL_x = (leftX + centerPx) / 2f;
    val midBL_y = (bottomY + centerPx) / 2f
    val midBR_x = (rightX + centerPx) / 2f;
    val midBR_y = (bottomY + centerPx) / 2f

    // In edit mode no touch handling is attached, so touches never change the pressed state.
    val currentModifier = if (isEditMode) {
        modifier.size(clusterSize)
    } else {
        modifier.size(clusterSize).then(
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    // Maps a touch point to the buttons it presses; the zones between two buttons press both.
                    fun maskAt(x: Float, y: Float): Int {
                        fun inside(cx: Float, cy: Float, radius: Float): Boolean {
                            val dx = x - cx
                            val dy = y - cy
                            return dx * dx + dy * dy <= radius * radius
                        }
                        // Combo zones are tested first, so where a combo zone overlaps a
                        // single-button zone the touch presses both buttons.
                        return when {
                            inside(midBR_x, midBR_y, comboRadius) -> bitA or bitB
                            inside(midBL_x, midBL_y, comboRadius) -> bitY or bitB
                            inside(midTL_x, midTL_y, comboRadius) -> bitX or bitY
                            inside(midTR_x, midTR_y, comboRadius) -> bitX or bitA
                            inside(rightX, centerPx, hitRadius) -> bitA
                            inside(centerPx, bottomY, hitRadius) -> bitB
                            inside(centerPx, topY, hitRadius) -> bitX
                            inside(leftX, centerPx, hitRadius) -> bitY
                            else -> 0
                        }
                    }

                    // Reports every button whose state changed and stores the new mask.
                    fun update(newMask: Int) {
                        val oldMask = pressedMask.intValue
                        if (newMask == oldMask) return
                        // Each bit is tested on its own, so the four bits need to be distinct
                        // flags to give one down or up per button.
                        for (bit in intArrayOf(bitA, bitB, bitX, bitY)) {
                            val wasDown = (oldMask and bit) != 0
                            val isDown = (newMask and bit) != 0
                            if (isDown && !wasDown) onButtonDown(bit)
                            if (!isDown && wasDown) onButtonUp(bit)
                        }
                        pressedMask.intValue = newMask
                    }

                    // The gesture starts even if another handler has already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    update(maskAt(down.position.x, down.position.y))
                    do {
                        val event = awaitPointerEvent()
                        // The mask is rebuilt from every finger still down. When the last finger
                        // lifts, the mask becomes 0 and every held button gets an up.
                        var mask = 0
                        event.changes.forEach { change ->
                            if (change.pressed) mask = mask or maskAt(change.position.x, change.position.y)
                            change.consume()
                        }
                        update(mask)
                    } while (event.changes.any { it.pressed })
                }
            }
        )
    }

    Box(modifier = currentModifier) {
        Box(
            modifier = Modifier.align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = 18.dp, bottom = 18.dp)
                .size(22.dp).clip(CircleShape).background(Color(0x22FFFFFF))
        )

        Box(modifier = Modifier.align(Alignment.TopCenter).offset(y = 7.dp)) {
            VisualActionButton("X", sizeDp, (pressedMask.intValue and bitX) != 0, Color(0xBB3366CC), Color(0xFF5588EE))
        }

        Box(modifier = Modifier.align(Alignment.CenterStart).offset(x = 7.dp)) {
            VisualActionButton("Y", sizeDp, (pressedMask.intValue and bitY) != 0, Color(0xBB339933), Color(0xFF55CC55))
        }

        Box(modifier = Modifier.align(Alignment.CenterEnd).offset(x = (-7).dp)) {
            VisualActionButton("A", sizeDp, (pressedMask.intValue and bitA) != 0, Color(0xBBCC3333), Color(0xFFEE5555))
        }

        Box(modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-7).dp)) {
            VisualActionButton("B", sizeDp, (pressedMask.intValue and bitB) != 0, Color(0xBBCCAA33), Color(0xFFEEDD55))
        }
    }
}
