/*
 * Shows a console name in upper case, bold white when selected and medium textGray otherwise.
 */
package com.evneza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Helper for console label
 */
@Composable
internal fun ConsoleLabel(
    consoleName: String, 
    isSelected: Boolean
) {
    // The match ignores case, so "J2ME", "jar" or "Nokia" all show as "JAR GAMES"; any other name,
    // such as "snes", shows as "SNES".
    Text(
        text = when (consoleName.lowercase()) {
            "jar", "j2me", "nokia" -> "JAR GAMES"
            else -> consoleName.uppercase()
        },
        color = if (isSelected) Color.White else textGray,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
    )
}
