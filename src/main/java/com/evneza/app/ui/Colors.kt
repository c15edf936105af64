package com.evneza.app.ui

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// The app's dark theme colours, shared by its screens.
val darkCharcoal = Color(0xFF121218)
val cardDark = Color(0xFF1E1E2A)
val accentOrange = Color(0xFFF57C00)
val accentRed = Color(0xFFE53935)
val danger = Color(0xFFF43F5E)
val textGray = Color(0xFF9CA3AF)
val textWhite = Color(0xFFFFFFFF)

/** The Material colours of the app's screens, from the colours above. */
val appColorScheme = darkColorScheme(
    primary = accentOrange,
    secondaryContainer = Color.Transparent,
    onSecondaryContainer = accentOrange,
    background = darkCharcoal,
    onBackground = Color.White,
    surface = cardDark,
    onSurface = Color.White
)
