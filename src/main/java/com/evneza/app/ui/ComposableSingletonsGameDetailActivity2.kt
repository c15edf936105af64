package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsGameDetailActivity2 {
  /**
   * Uses the same tint literal as the flag in ComposableSingletonsGameDetailActivity3, so change
   * both together.
   */
  internal val lambda_1: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Flag, contentDescription = "Report Game Issue", tint =
          Color(4293874512))
  }
}
