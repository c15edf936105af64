package com.evneza.app.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static composable content shared by the subscription dialog.
 */
object SubscriptionDialogSlots {

    // Close icon of the dialog.
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.Gray,
            modifier = Modifier.size(18.dp)
        )
    }

    // Label of the sign-in button.
    internal val signInFirstLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "SIGN IN FIRST",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Label of the dismiss button.
    internal val maybeLaterLabel: @Composable (RowScope.() -> Unit) = {
        Text("Maybe Later", color = Color(0xFF78909C), fontSize = 11.sp)
    }
}
