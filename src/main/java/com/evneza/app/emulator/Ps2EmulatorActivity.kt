package com.evneza.app.emulator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.ui.GamepadLayoutConfig
import kotlin.math.roundToInt
import kotlin.math.sqrt

@Composable
fun Ps2VirtualGamepadOverlay(
    onButtonAction: (code: Int, isPressed: Boolean) -> Unit,
    onAnalogMove: (isRight: Boolean, pctX: Float, pctY: Float) -> Unit,
    config: GamepadLayoutConfig = GamepadLayoutConfig(),
    isEditMode: Boolean = false,
    onConfigChanged: (GamepadLayoutConfig) -> Unit = { _ -> }
) {
    // The three groups are anchored to the bottom corners and the bottom centre, then shifted by
    // the config offsets in pixels. All groups share one scale and one opacity. In edit mode, each
    // drag handler is keyed on config and restarts after every change. Each step adds dragAmount
    // to the config it captured and reports a copy, so the caller must feed the new config back
    // in.
    Box(modifier = Modifier.fillMaxSize()) {
        // [ BOTTOM-LEFT: D-PAD & L-STICK ]
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, bottom = 16.dp)
                .offset { IntOffset(config.dpadOffsetX.roundToInt(), config.dpadOffsetY.roundToInt()) }
                .graphicsLayer { scaleX = config.buttonScale; scaleY = config.buttonScale; alpha = config.buttonOpacity }
                .then(if (isEditMode) Modifier.border(BorderStroke(2.dp, Color(0xFF38BDF8)), RoundedCornerShape(16.dp)).background(Color(0x3338BDF8), RoundedCornerShape(16.dp))
                .pointerInput(config) { detectDragGestures(onDrag = { change, dragAmount -> change.consume(); onConfigChanged(config.copy(dpadOffsetX = config.dpadOffsetX + dragAmount.x, dpadOffsetY = config.dpadOffsetY + dragAmount.y)) }) } else Modifier)
        ) {
            // The label exists only in edit mode, so entering edit mode makes the group taller.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isEditMode) { Text(text = "DPAD / L-STICK (DRAG)", color = Color(0xFF38BDF8), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
                    Ps2DPad(onButtonAction)
                    // False marks the left stick. The right stick passes true.
                    Ps2AnalogStick(label = "L") { pctX, pctY -> onAnalogMove(false, pctX, pctY) }
                }
            }
        }

        // [ BOTTOM-CENTER: SELECT / START ]
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp)
                .offset { IntOffset(config.startSelectOffsetX.roundToInt(), config.startSelectOffsetY.roundToInt()) }
                .graphicsLayer { scaleX = config.buttonScale; scaleY = config.buttonScale; alpha = config.buttonOpacity }
                .then(if (isEditMode) Modifier.border(BorderStroke(2.dp, Color(0xFFFBBF24)), RoundedCornerShape(14.dp)).background(Color(0x33FBBF24), RoundedCornerShape(14.dp))
                .pointerInput(config) { detectDragGestures(onDrag = { change, dragAmount -> change.consume(); onConfigChanged(config.copy(startSelectOffsetX = config.startSelectOffsetX + dragAmount.x, startSelectOffsetY = config.startSelectOffsetY + dragAmount.y)) }) } else Modifier)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isEditMode) { Text(text = "SELECT/START (DRAG)", color = Color(0xFFFBBF24), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Button codes are passed unchanged to onButtonAction.
                    Ps2CenterButton(label = "SELECT", btnCode = 109, onButtonAction = onButtonAction)
                    Ps2CenterButton(label = "START", btnCode = 108, onButtonAction = onButtonAction)
                }
            }
        }

        // [ BOTTOM-RIGHT: FACE BUTTONS & R-STICK ]
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 16.dp)
                .offset { IntOffset(config.actionOffsetX.roundToInt(), config.actionOffsetY.roundToInt()) }
                .graphicsLayer { scaleX = config.buttonScale; scaleY = config.buttonScale; alpha = config.buttonOpacity }
                .then(if (isEditMode) Modifier.border(BorderStroke(2.dp, Color(0xFFF43F5E)), RoundedCornerShape(16.dp)).background(Color(0x33F43F5E), RoundedCornerShape(16.dp))
                .pointerInput(config) { detectDragGestures(onDrag = { change, dragAmount -> change.consume(); onConfigChanged(config.copy(actionOffsetX = config.actionOffsetX + dragAmount.x, actionOffsetY = config.actionOffsetY + dragAmount.y)) }) } else Modifier)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isEditMode) { Text(text = "ACTIONS / R-STICK (DRAG)", color = Color(0xFFF43F5E), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
                    Ps2AnalogStick(label = "R") { pctX, pctY -> onAnalogMove(true, pctX, pctY) }
                    Ps2FaceButtons(onButtonAction)
                }
            }
        }
    }
}

/**
 * The handler is keyed on btnCode, so it restarts only when the code changes. Every finished
 * gesture sends exactly one press and one release for that code. The visual state is set before
 * the action is reported.
 */
fun Modifier.ps2ButtonTouch(btnCode: Int, onPressedChange: (Boolean) -> Unit, onButtonAction: (code: Int, isPressed: Boolean) -> Unit): Modifier = this.pointerInput(btnCode) {
    awaitEachGesture {
        // Setting requireUnconsumed to false lets a press register even when another handler has
        // already consumed the down event.
        awaitFirstDown(requireUnconsumed = false); onPressedChange(true); onButtonAction(btnCode, true)
        // This waits until no pointer is pressed, so extra fingers on the same button add no more
        // events. Release fires only after the last finger lifts.
        do { val event = awaitPointerEvent() } while (event.changes.any { it.pressed })
        onPressedChange(false); onButtonAction(btnCode, false)
    }
}

@Composable
fun Ps2TriggerButtonTop(label: String, btnCode: Int, onButtonAction: (Int, Boolean) -> Unit) {
    // Pressed state is local and only drives the colours. The code sent comes from ps2ButtonTouch.
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = Modifier.size(width = 44.dp, height = 34.dp).clip(RoundedCornerShape(8.dp)).background(if (isPressed) Color(0x99F15A29) else Color(0x551E2430)).border(1.dp, if (isPressed) Color(0xFFF15A29) else Color(0x66FFFFFF), RoundedCornerShape(8.dp)).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2CenterButton(label: String, btnCode: Int, onButtonAction: (Int, Boolean) -> Unit) {
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = Modifier.size(width = 62.dp, height = 28.dp).clip(RoundedCornerShape(14.dp)).background(if (isPressed) Color(0x99F15A29) else Color(0x44222634)).border(1.dp, if (isPressed) Color(0xFFF15A29) else Color(0x44FFFFFF), RoundedCornerShape(14.dp)).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = label, color = Color(0xFFD1D5DB), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun Ps2FaceButtons(onButtonAction: (Int, Boolean) -> Unit) {
    // The 150dp box minus 4dp padding leaves 142dp. Four 46dp buttons at the edges form a cross
    // with a 50dp gap in the middle.
    Box(modifier = Modifier.size(150.dp).padding(4.dp)) {
        Ps2ActionButton("\u25b3", Color(0xFF00E676), 100, Modifier.align(Alignment.TopCenter), onButtonAction)
        Ps2ActionButton("\u25ef", Color(0xFFFF5252), 97, Modifier.align(Alignment.CenterEnd), onButtonAction)
        Ps2ActionButton("\u2715", Color(0xFF448AFF), 96, Modifier.align(Alignment.BottomCenter), onButtonAction)
        Ps2ActionButton("\u25a2", Color(0xFFFF4081), 99, Modifier.align(Alignment.CenterStart), onButtonAction)
    }
}

@Composable
fun Ps2ActionButton(symbol: String, color: Color, btnCode: Int, modifier: Modifier = Modifier, onButtonAction: (Int, Boolean) -> Unit) {
    // The pressed fill uses the button colour at half alpha. The border keeps the colour at 0.8
    // alpha when idle.
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = modifier.size(46.dp).clip(CircleShape).background(if (isPressed) color.copy(alpha = 0.5f) else Color(0x551E2430)).border(1.5.dp, if (isPressed) color else color.copy(alpha = 0.8f), CircleShape).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = symbol, color = color, fontSize = 19.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2DPad(onButtonAction: (Int, Boolean) -> Unit) {
    // Uses the same cross layout as the face buttons: a 142dp inner area with a 50dp centre gap.
    Box(modifier = Modifier.size(150.dp).padding(4.dp)) {
        Ps2DPadDirectionButton("\u25b2", 19, Modifier.align(Alignment.TopCenter), onButtonAction)
        Ps2DPadDirectionButton("\u25b6", 22, Modifier.align(Alignment.CenterEnd), onButtonAction)
        Ps2DPadDirectionButton("\u25bc", 20, Modifier.align(Alignment.BottomCenter), onButtonAction)
        Ps2DPadDirectionButton("\u25c0", 21, Modifier.align(Alignment.CenterStart), onButtonAction)
    }
}

@Composable
fun Ps2DPadDirectionButton(label: String, btnCode: Int, modifier: Modifier = Modifier, onButtonAction: (Int, Boolean) -> Unit) {
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = modifier.size(46.dp).clip(RoundedCornerShape(8.dp)).background(if (isPressed) Color(0x99F15A29) else Color(0x551E2430)).border(1.dp, if (isPressed) Color(0xFFF15A29) else Color(0x55FFFFFF), RoundedCornerShape(8.dp)).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2AnalogStick(label: String, onMove: (pctX: Float, pctY: Float) -> Unit) {
    // The radius is the travel left for the thumb centre inside the base: (110 − 46) / 2 = 32dp.
    // This keeps the thumb within the ring, and it is the divisor that maps offsets to the range
    // −1..1.
    val baseSize = 110.dp; val thumbSize = 46.dp; val radiusPx = with(LocalDensity.current) { ((baseSize / 2f) - (thumbSize / 2f)).toPx() }
    var offsetX by remember { mutableStateOf(0f) }; var offsetY by remember { mutableStateOf(0f) }
    // Each drag step is added to the current thumb offset and clamped back onto the rim, so the
    // reported values never exceed magnitude 1 and Y grows downward. At a radius of 64px, dragging
    // to (64, 64) gives a distance of 90.5 and a ratio of 0.707. That yields an offset of (45.3,
    // 45.3) and sends about (0.71, 0.71). Both drag end and cancel recenter the thumb and send (0,
    // 0), so the stick never stays deflected once the touch is gone.
    Box(modifier = Modifier.size(baseSize).clip(CircleShape).background(Color(0x331E2430)).border(1.dp, Color(0x55FFFFFF), CircleShape).pointerInput(Unit) { detectDragGestures(onDragStart = { }, onDragEnd = { offsetX = 0f; offsetY = 0f; onMove(0f, 0f) }, onDragCancel = { offsetX = 0f; offsetY = 0f; onMove(0f, 0f) }) { change, dragAmount -> change.consume(); val newX = offsetX + dragAmount.x; val newY = offsetY + dragAmount.y; val dist = sqrt(newX * newX + newY * newY); if (dist > radiusPx) { val ratio = radiusPx / dist; offsetX = newX * ratio; offsetY = newY * ratio } else { offsetX = newX; offsetY = newY }; onMove(offsetX / radiusPx, offsetY / radiusPx) } }, contentAlignment = Alignment.Center) { Box(modifier = Modifier.offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }.size(thumbSize).clip(CircleShape).background(Color(0x88444444)).border(1.dp, Color(0xAAFFFFFF), CircleShape), contentAlignment = Alignment.Center) { Text(text = label, color = Color(0xAAFFFFFF), fontSize = 14.sp, fontWeight = FontWeight.Bold) } }
}

/**
 * A fixed-style pill with a dot and the given text. Any placement comes from the modifier passed
 * in.
 */
@Composable
fun RewindHudBadge(text: String, modifier: Modifier = Modifier) { Box(modifier = modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xEE1A092E)).border(BorderStroke(1.5.dp, Color(0xFFE040FB)), RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 7.dp), contentAlignment = Alignment.Center) { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFE040FB))); Text(text = text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp) } } }
