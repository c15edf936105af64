/*
 * Holds one top-level lambda that renders the 13 sp textGray hint for a saved-games search field.
 */
package com.evneza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val loadScreenSearchPlaceholder: @Composable () -> Unit =
    @Composable {
        Text("Search saved games...", color = textGray, fontSize = 13.sp)
    }
