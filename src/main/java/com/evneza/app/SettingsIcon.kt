/*
 * Draws the Material filled Settings icon, with "Settings" as its accessibility content
 * description text.
 */
package com.evneza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, "Settings") }
