package com.evneza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fast Forward button.
 *
 * Semantics: toggle — tap once to switch on (2×), tap again to switch off.
 * Taps are ignored while the overlay is in edit mode.
 *
 * Visual states:
 *   Active   → teal filled card, ⏩ 2x, thicker cyan border
 *   Inactive → dark translucent, ⏩ FF, faint border
 */
@Composable
fun FastForwardButton(
    isFastForward: Boolean,
    onToggle:      () -> Unit,
    modifier:      Modifier  = Modifier,
    width:         Dp        = 54.dp,
    height:        Dp        = 36.dp,
    isEditMode:    Boolean   = false
) {
    val activeColor   = Color(0xFF00695C)   // teal
    // In this ARGB value, alpha 0x99 is 153/255, about 60% opaque, so content behind shows through
    // while the button is inactive.
    val inactiveColor = Color(0x99444444)

    // The clip runs before the background and clickable, so the fill and the press ripple stay
    // inside the 8dp corners. The button holds no state, so the caller must flip isFastForward in
    // onToggle or the look never changes. In edit mode, taps and the ripple are dropped.
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFastForward) activeColor else inactiveColor)
            .border(
                BorderStroke(
                    if (isFastForward) 2.dp else 1.dp,
                    if (isFastForward) Color(0xFF00E5FF) else Color(0x44FFFFFF)
                ),
                RoundedCornerShape(8.dp)
            )
            .clickable(enabled = !isEditMode, onClick = { onToggle() }),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text       = if (isFastForward) "⏩ 2x" else "⏩ FF",
            color      = if (isFastForward) Color(0xFF80DEEA) else Color.White,
            fontSize   = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Turbo button.
 *
 * Semantics: toggle — tap once to switch on, tap again to switch off.
 * Taps are ignored while the overlay is in edit mode.
 *
 * Visual states:
 *   Active   → deep orange filled card, thicker orange border
 *   Inactive → dark translucent, faint border
 */
@Composable
fun TurboButton(
    isTurbo:    Boolean,
    onToggle:   () -> Unit,
    modifier:   Modifier  = Modifier,
    width:      Dp        = 54.dp,
    height:     Dp        = 34.dp,
    isEditMode: Boolean   = false
) {
    val activeColor   = Color(0xFFD84315)   // deep orange
    val inactiveColor = Color(0x99444444)

    // This uses the same layering as FastForwardButton, and the caller owns isTurbo.
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isTurbo) activeColor else inactiveColor)
            .border(
                BorderStroke(
                    if (isTurbo) 2.dp else 1.dp,
                    if (isTurbo) Color(0xFFFFAB40) else Color(0x44FFFFFF)
                ),
                RoundedCornerShape(8.dp)
            )
            .clickable(enabled = !isEditMode, onClick = { onToggle() }),
        contentAlignment = Alignment.Center
    ) {
        // The label never changes; only its color and the card style show the turbo state.
        Text(
            text       = "⚡ TURBO",
            color      = if (isTurbo) Color(0xFFFFD180) else Color.White,
            fontSize   = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
