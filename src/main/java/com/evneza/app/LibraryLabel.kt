/*
 * Shows the text "Library" in bold at 11 sp, styled like the Browse label.
 */
package com.evneza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val libraryLabel: @Composable () -> Unit = { Text("Library", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
