package com.evneza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading intValue registers a state read, so a composable calling this recomposes whenever the
 * value changes.
 */
internal fun dPadClusterValue(state: MutableIntState): Int = state.intValue

@Composable
fun VisualActionButton(label: String, size: Dp, isPressed: Boolean, idleColor: Color, activeColor: Color) {
    // Scale is a draw-time transform, so the pressed shrink to 93% leaves the layout size
    // unchanged and neighbouring controls never shift.
    Box(
        modifier = Modifier.size(size).scale(if (isPressed) 0.93f else 1.0f).clip(CircleShape).background(if (isPressed) activeColor else idleColor).border(BorderStroke(if (isPressed) 2.dp else 1.dp, if (isPressed) Color.White else Color(0x44FFFFFF)), CircleShape),
        contentAlignment = Alignment.Center
    ) { Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * In edit mode no pointer handler is attached, so the button draws normally but never starts or
 * stops rewinding.
 */
@Composable
fun RewindButton(onRewindStart: () -> Unit, onRewindStop: () -> Unit, modifier: Modifier = Modifier, width: Dp = 54.dp, height: Dp = 36.dp, isEditMode: Boolean = false) {
    // The pressed flag is set before onRewindStart and cleared before onRewindStop. The release
    // result is ignored, so stop runs on both release and cancelled presses.
    val isPressed = remember { mutableStateOf(false) }; val cornerRadius = 8.dp
    // Press-and-hold: rewinding runs while the pointer is down and stops on release
    Box(modifier = modifier.size(width, height).scale(if (isRewindPressed(isPressed)) 0.94f else 1.0f).clip(RoundedCornerShape(cornerRadius)).background(if (isRewindPressed(isPressed)) Color(0xFF7B1FA2) else Color(0x99444444)).border(BorderStroke(if (isRewindPressed(isPressed)) 2.dp else 1.dp, if (isRewindPressed(isPressed)) Color(0xFFE040FB) else Color(0x44FFFFFF)), RoundedCornerShape(cornerRadius)).then(if (!isEditMode) Modifier.pointerInput(Unit) { detectTapGestures(onPress = { isPressed.value = true; onRewindStart(); tryAwaitRelease(); isPressed.value = false; onRewindStop() }) } else Modifier), contentAlignment = Alignment.Center) {
        Text("\u23ee REW", color = if (isRewindPressed(isPressed)) Color(0xFFEA80FC) else Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
