/*
 * Shows a card at the top of the screen for a non-null achievement item. The card slides down when
 * the item arrives, calls onDismiss after 3.5 seconds or on a tap, and slides back up once the
 * caller sets the item to null. The caller owns the item: this code never clears it and only asks
 * for that through onDismiss. A remembered copy of the last item keeps the card's content drawn
 * during the exit animation, and a repeating alpha pulse drives the glow on the icon border.
 */
package com.evneza.app.achievements

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import kotlinx.coroutines.delay

/**
 * Visibility follows item only, and onDismiss can come from both the timer and a tap, so the
 * caller decides what a dismissal does.
 */
@Composable
fun AchievementHudOverlay(
    item: AchievementItem?,
    onDismiss: () -> Unit,
) {
    // Auto-dismiss after 3.5s
    LaunchedEffect(item) {
        // The effect is keyed on item, so a new item cancels the pending wait and starts a fresh
        // 3500 ms timer. A change to null cancels it without calling onDismiss.
        if (item != null) {
            // If item changes or the overlay leaves composition during this wait, the coroutine is
            // cancelled here and onDismiss is skipped.
            delay(3500)
            onDismiss()
        }
    }

    // The last item shown, so the card still draws while it slides and fades out after item
    // becomes null.
    var shownItem by remember { mutableStateOf(item) }
    // This runs during composition and copies only non-null values, so a null item keeps the
    // previous one. If the first item is null, shownItem starts null and nothing is drawn.
    if (item != null) shownItem = item

    // The transition keeps running while the overlay is composed, even when the card is hidden.
    val infiniteTransition = rememberInfiniteTransition(label = "TrophyGlowPulse")
    // Alpha eases from 0.45 to 1.0 over 700 ms and then reverses, so one full glow cycle takes
    // 1400 ms.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue  = 1.0f,
        animationSpec = infiniteRepeatable(
            animation  = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    // statusBarsPadding keeps the card below the status bar, and zIndex(999f) draws the box above
    // its siblings in the same parent.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, start = 16.dp, end = 16.dp)
            .statusBarsPadding()
            .zIndex(999f),
        contentAlignment = Alignment.TopCenter
    ) {
        // Both offsets are twice the card's height, so a 64 px card starts and ends 128 px above
        // its place. On exit the 250 ms fade finishes 50 ms before the 300 ms slide does.
        AnimatedVisibility(
            visible = item != null,
            enter = slideInVertically(
                initialOffsetY = { -it * 2 },
                animationSpec  = tween(380, easing = FastOutSlowInEasing)
            ) + fadeIn(tween(300)),
            exit  = slideOutVertically(
                targetOffsetY = { -it * 2 },
                animationSpec = tween(300, easing = FastOutSlowInEasing)
            ) + fadeOut(tween(250))
        ) {
            // This reads shownItem rather than item because item is already null while the exit
            // animation plays.
            shownItem?.let { tr ->
                Surface(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .shadow(12.dp, RoundedCornerShape(12.dp), clip = false, spotColor = Color(0xFF00FFCC))
                        .clickable { onDismiss() },
                    shape  = RoundedCornerShape(12.dp),
                    color  = Color(0xFF0F1726),
                    shadowElevation = 14.dp,
                    border = BorderStroke(1.5f.dp, Color(0xFF00FFCC))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment   = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Icon badge
                        Box(
                            modifier         = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF162032))
                                .border(1.2.dp, Color(0xFF00FFCC).copy(alpha = glowAlpha), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // A null or empty iconEmoji falls back to the trophy emoji.
                            Text(
                                text     = tr.iconEmoji.orEmpty().ifEmpty { "🏆" },
                                fontSize = 20.sp
                            )
                        }

                        // weight(1f) gives this column whatever width the 38 dp badge and the XP
                        // pill leave. Long titles and descriptions therefore ellipsize to one line
                        // instead of pushing the pill out of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text          = "🏆 TROPHY UNLOCKED",
                                color         = Color(0xFFFF6B35),
                                fontSize      = 9.sp,
                                fontWeight    = FontWeight.Bold,
                                fontFamily    = PressStart2P,
                                letterSpacing = 0.5.sp
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text       = tr.title,
                                color      = Color.White,
                                fontSize   = 12.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = PressStart2P,
                                overflow   = TextOverflow.Ellipsis,
                                maxLines   = 1
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text     = tr.description,
                                color    = Color(0xFF94A3B8),
                                fontSize = 9.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }

                        // The pill uses the same accent colour as the card border, at 15% alpha
                        // for the fill and 70% for the outline.
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFF00FFCC).copy(alpha = 0.15f),
                            border = BorderStroke(1.dp, Color(0xFF00FFCC).copy(alpha = 0.7f))
                        ) {
                            // For example, points of 50 render as "+50 XP".
                            Text(
                                text      = "+${tr.points} XP",
                                color     = Color(0xFF00FFCC),
                                fontSize  = 11.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = PressStart2P,
                                modifier  = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
