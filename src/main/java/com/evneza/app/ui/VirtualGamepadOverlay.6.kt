package com.evneza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rectangular gamepad button that reports press and release of its mask; it ignores touches in edit mode.
@Composable
fun GamepadRectButton(
    label: String,
    mask: Int,
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
    width: Dp = 64.dp,
    height: Dp = 36.dp,
    isEditMode: Boolean = false
) {
    // Drives the pressed look (0.94 scale, lighter fill, thicker white border). It is remembered
    // per button, so each button tracks only its own touch.
    var pressed by remember { mutableStateOf(false) }
    // In edit mode no pointer handler is attached, so no down or up is sent and the button keeps
    // its idle look.
    Box(
        modifier = Modifier
            .size(width, height)
            .scale(if (pressed) 0.94f else 1f)
            .clip(RoundedCornerShape(8.dp))
            .background(if (pressed) Color(0xFF888888) else Color(0x99555555))
            .border(
                BorderStroke(if (pressed) 2.dp else 1.dp,
                    if (pressed) Color.White else Color(0x44FFFFFF)),
                RoundedCornerShape(8.dp)
            )
            .then(if (!isEditMode) Modifier.pointerInput(Unit) {
                // Down is sent as the finger lands. tryAwaitRelease returns when the pointer lifts
                // or the gesture is cancelled, and either way the matching up for the same mask
                // follows.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        onButtonDown(mask)
                        tryAwaitRelease()
                        pressed = false
                        onButtonUp(mask)
                    }
                )
            } else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 12.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
    }
}
