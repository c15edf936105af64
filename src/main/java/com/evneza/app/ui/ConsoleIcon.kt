/*
 * Draws the gamepad icon for a console row, tinted in the console's own color while selected and
 * in textGray otherwise.
 */
package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Helper for console icon
 */
@Composable
internal fun ConsoleIcon(
    isSelected: Boolean, 
    consoleColor: Color
) {
    Icon(
        Icons.Default.SportsEsports, 
        contentDescription = null, 
        tint = if (isSelected) consoleColor else textGray
    )
}
