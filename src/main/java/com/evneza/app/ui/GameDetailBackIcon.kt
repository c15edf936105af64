/*
 * Exposes one white back-arrow icon as a lambda held in an object, so callers pass the same
 * instance into an icon slot.
 */
package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object GameDetailBackIcon {
  internal val icon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
  }
}
