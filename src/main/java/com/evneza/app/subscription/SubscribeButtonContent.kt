/*
 * Renders the subscribe button's inner content from the shared isProcessing flag. While a purchase
 * flow runs, it shows a small white spinner; otherwise it shows a cart icon with a bold label.
 * Because the flag is a Compose MutableState, setting it in the click or result handlers
 * recomposes this content automatically.
 */
package com.evneza.app.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SubscribeButtonContent
constructor(private val isProcessing: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        when {
            // Reading isProcessing.value here ties recomposition to the flag, and the spinner
            // replaces the icon and label entirely.
            isProcessing.value -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Icon(imageVector = Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "SUBSCRIBE WITH GOOGLE PLAY", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            }
        }
    }
}
