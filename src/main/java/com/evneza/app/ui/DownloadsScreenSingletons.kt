/*
 * Holds fixed pieces of Compose content for the downloads screen, plus a launch label, as lambda
 * values inside a singleton object. Each val is built once, when the object is first used, so
 * every read returns the same lambda instance rather than a new one. Callers pass them straight
 * into composable slots, and nothing here keeps state.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object DownloadsScreenSingletons {
  /**
   * The RowScope receiver lets this fill a slot typed RowScope.() -> Unit, such as a Material3
   * Button's content. The body never uses the scope.
   */
  internal val downloadIcon: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Download,
      contentDescription = "Downloads",
      modifier = Modifier.size(18.dp),
    )
  }

  internal val inspectLabel: @Composable () -> Unit = {
    Text(text = "INSPECT")
  }

  /**
   * The plain () -> Unit type fits icon slots that take no receiver. accentOrange is not defined
   * in this file and is resolved from the package.
   */
  internal val searchIcon: @Composable () -> Unit = {
          Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Search",
            modifier = Modifier.size(20.dp),
            tint = accentOrange,
          )
      }

  internal val clearSearchIcon: @Composable () -> Unit = {
          Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear",
            modifier = Modifier.size(18.dp),
            tint = textGray,
          )
      }

  internal val clearFiltersLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CLEAR FILTERS", fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "DELETE", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CANCEL", color = Color.White, fontWeight = FontWeight.SemiBold)
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
   * tint is a fixed literal rather than one of the package colour values.
   */
  internal val deleteDialogIcon: @Composable () -> Unit = {
          Icon(
            imageVector = Icons.Default.DeleteForever,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color(0xFFEF4444),
          )
      }

  internal val finalizingLabel: @Composable () -> Unit = {
          Text(text = "Finalizing...", color = textWhite)
      }

  internal val launchLabel: @Composable RowScope.() -> Unit = {
    Text(text = "LAUNCH", fontWeight = FontWeight.Bold)
  }
}
