package com.evneza.app.ui

import androidx.compose.material3.DrawerState

/**
 * Helper function to close drawer after console selection
 */
internal suspend fun closeDrawerAfterConsoleClick(drawerState: DrawerState) {
    // Suspends until the drawer has finished closing. Callers must launch it.
    drawerState.close()
}
