/*
 * Holds one shared composable lambda that draws a bold green "✓ UNLOCKED" label inside a padded,
 * vertically centred row. Callers can pass it into any slot that takes a @Composable () -> Unit.
 */
package com.evneza.app.achievements

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lambda used for the "✓ UNLOCKED" badge text.
 */
internal object AchievementSlots {

    /**
     * As a val, every use reads the same lambda object, and it draws only when invoked during
     * composition.
     */
    internal val unlockedBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The size, weight and colour are fixed here and do not come from the theme.
            Text(
                text = "✓ UNLOCKED",
                color = Color(0xFF10B981),
                fontSize = 8.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Default
            )
        }
    }
}
