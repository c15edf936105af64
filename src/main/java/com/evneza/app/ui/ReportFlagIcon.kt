package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ReportFlagIcon {
  /**
   * Uses the same tint literal as the flag in ReportButtonContent, so change
   * both together.
   */
  @Composable
  operator fun invoke() {
      Icon(imageVector = Icons.Default.Flag, contentDescription = "Report Game Issue", tint =
          Color(0xFFEF5350))
  }
}
