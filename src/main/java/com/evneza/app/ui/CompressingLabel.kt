package com.evneza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object CompressingLabel {
    @Composable
    operator fun invoke() {
        // Reached through compressingLabel. No size is set, so the parent decides the layout.
        Text(text = "Compressing...", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
