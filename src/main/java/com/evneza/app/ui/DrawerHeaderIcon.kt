/*
 * Draws a home icon tinted with accentOrange for a drawer header.
 */
package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object DrawerHeaderIcon {
    @Composable
    operator fun invoke() {
        // The null description marks the icon as decorative.
        Icon(Icons.Default.Home, contentDescription = null, tint = accentOrange)
    }
}
