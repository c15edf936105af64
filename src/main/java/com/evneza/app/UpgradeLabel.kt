/*
 * White bold upgrade text at 13 sp, larger than the 11 sp labels, with a RowScope receiver.
 */
package com.evneza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The capitals come from the string itself, since no text transform is applied.
 */
internal val upgradeLabel: @Composable RowScope.() -> Unit = { Text("UPGRADE TO CLOUD PASS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
