/*
 * Draws the contents of a report button: a flag icon, an 8dp gap and a label, emitted in that
 * order.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ReportButtonContent {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // The icon has no content description, so accessibility services announce only the label below
    // it.
    Icon(imageVector = Icons.Default.Flag, contentDescription = null, modifier = Modifier.size(17.dp)
        , tint = Color(0xFFEF5350))
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "Report Game / Broken Issue",
      color = Color(0xFFD1D5DB),
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
