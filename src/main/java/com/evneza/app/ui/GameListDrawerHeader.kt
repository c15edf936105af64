/*
 * Provides one stored lambda that draws a bold white "All Consoles" title.
 */
package com.evneza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object GameListDrawerHeader {
    @JvmField val title: @Composable () -> Unit = { Text("All Consoles", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
