package com.evneza.app.emulator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Composable lambdas shared by the native emulator's restart confirmation.
object RestartDialogButtonLabels {
    /** Content of ResetGameButton. */
    internal val restartLabel: @Composable RowScope.() -> Unit = { Text("Restart", color = Color.White, fontWeight = FontWeight.Bold) }
    /** Content of ResetCancelButton. */
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White) }
}
