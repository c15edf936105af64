/*
 * Wraps a back callback supplied by the caller in a composable top-bar icon button, so the caller
 * decides what going back does.
 */
package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button of the top bar.
 */
class BackButton(
    private val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The button is always enabled, so every tap reaches onBackClick.
        IconButton(
            onClick = onBackClick,
            enabled = true
        ) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
