package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver matches row-based slots such as a Button's content.
 */
private val lambda1: @Composable RowScope.() -> Unit = {
    Text("Sign in with Google", color = Color.Black, fontWeight = FontWeight.Bold)
}

/**
 * No color is set, so the text takes the surrounding content color.
 */
private val lambda2: @Composable RowScope.() -> Unit = {
    Text("Play as Guest")
}

/**
 * The icon has its own "Community" description, so screen readers announce it in addition to the
 * label text.
 */
private val lambda3: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Send,
        contentDescription = "Community",
        modifier = Modifier.size(18.dp),
        tint = accentOrange
    )
    Spacer(modifier = Modifier.width(8.dp))

    Text(
        text = "Join Community for Discussions",
        color = Color.LightGray,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
