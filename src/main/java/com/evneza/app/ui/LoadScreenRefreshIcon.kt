/*
 * Defines one top-level composable lambda that draws a refresh icon tinted accentOrange, built
 * once so every use shares the same instance.
 */
package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val loadScreenRefreshIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            tint = accentOrange
        )
    }
