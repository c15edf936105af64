/*
 * Draws the white menu button for the top app bar; tapping it opens the navigation drawer the
 * caller passes in.
 */
package com.evneza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// TopAppBar Navigation Icon (Opens Drawer)
@Composable
internal fun GameListDrawerIcon(
    coroutineScope: CoroutineScope,
    drawerState: DrawerState
) {
    // drawerState.open() suspends while the drawer animates open, so the click handler starts it
    // in the caller's coroutine scope.
    IconButton(onClick = {
        coroutineScope.launch { drawerState.open() }
    }) {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Menu",
            tint = Color.White
        )
    }
}
