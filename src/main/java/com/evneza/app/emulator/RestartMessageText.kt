/*
 * Renders the reset dialog's warning text in light grey at 14sp, naming the ROM file without its
 * extension.
 */
package com.evneza.app.emulator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

class RestartMessageText(private val activity: NativeEmulatorActivity) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Are you sure you want to restart ${activity.resolvedRomFile.nameWithoutExtension}? Any unsaved live progress will be lost and the game will start fresh from the beginning.",
            color = Color(0xFFDDDDDD),
            fontSize = 14.sp,
        )
    }
}
