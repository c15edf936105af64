/*
 * Draws the content of an attach-screenshot button: a 16dp image icon, a fixed gap, then a 12sp
 * semibold label marking the screenshot as optional.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AttachScreenshotButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The content description is null, so accessibility services skip the icon and read only
        // the label after it.
        Icon(imageVector = Icons.Default.Image, contentDescription = null, modifier = Modifier.size(16.dp))
        // This is a fixed 8dp horizontal gap between the icon and the label text.
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Attach Screenshot (Optional)",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
