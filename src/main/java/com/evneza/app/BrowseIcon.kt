/*
 * Draws the Material filled Home icon, with "Browse" as its accessibility content description.
 */
package com.evneza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val browseIcon: @Composable () -> Unit = { Icon(Icons.Default.Home, "Browse") }
