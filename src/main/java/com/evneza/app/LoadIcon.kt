/*
 * Draws the Material filled Refresh icon, with "Load" as its accessibility content description.
 */
package com.evneza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val loadIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Load") }
