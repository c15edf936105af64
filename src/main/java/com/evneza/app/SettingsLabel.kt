/*
 * Shows the text "Settings" in bold at 11 sp, styled like the other small labels.
 */
package com.evneza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val settingsLabel: @Composable () -> Unit = { Text("Settings", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
