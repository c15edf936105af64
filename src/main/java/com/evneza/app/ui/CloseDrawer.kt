package com.evneza.app.ui

import androidx.compose.material3.DrawerState

/**
 * Helper function to close drawer
 */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    // Suspends until the drawer has finished closing, so it can only be called from a coroutine.
    drawerState.close()
}
