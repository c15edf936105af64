/*
 * Draws the Material filled List icon, with "Downloads" as its accessibility content description.
 */
package com.evneza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val downloadsIcon: @Composable () -> Unit = { Icon(Icons.Default.List, "Downloads") }
