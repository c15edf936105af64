package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Composable lambdas shared by the game detail screen.
object GameDetailScreenSingletons {
    /**
     * Delegates to CompressingLabel. Being a val in an object, it is
     * created once, so every caller reuses one lambda instance.
     */
    internal val compressingLabel: @Composable () -> Unit = { CompressingLabel() }
    internal val reportFlagIcon: @Composable () -> Unit = { ReportFlagIcon() }
    /**
     * The RowScope receiver is passed on as an ordinary argument.
     */
    internal val reportButtonContent: @Composable RowScope.() -> Unit = { ReportButtonContent(this) }
    internal val reviewPlaceholder: @Composable () -> Unit = { Text("Write your review or comment...", color = textGray, fontSize = 13.sp) }
    internal val signInButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sign In",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * There is no visible label, so "Close" is what accessibility services announce.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = textGray)
    }
    /**
     * Color(0xFF6B7280) is a literal: alpha 0xFF is fully opaque, and it will not follow changes
     * to textGray.
     */
    internal val reportDescriptionPlaceholder: @Composable () -> Unit = { Text("e.g. Black screen on launch, freezes on level 2, buttons unmapped...", color = Color(0xFF6B7280), fontSize = 13.sp) }
    internal val reportEmailPlaceholder: @Composable () -> Unit = { Text("your@email.com (for status updates)", color = Color(0xFF6B7280), fontSize = 13.sp) }
    internal val telegramLinkContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Need quick help? Chat with us on Telegram",
            color = Color(0xFF29B6F6),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
