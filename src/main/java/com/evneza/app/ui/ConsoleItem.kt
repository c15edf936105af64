/*
 * Draws one console row of a lazy drawer list from its index into items. The console's color sets
 * both the icon tint and a 15% alpha background when the row is selected. ConsoleLabel and
 * ConsoleIcon restyle from the same isSelected flag. Tapping goes through ConsoleClick, which
 * writes the name into the shared state and closes the drawer.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Helper for console items
 */
@Composable
internal fun LazyItemScope.ConsoleItem(
    items: List<String>, 
    index: Int, 
    selectedConsoleState: MutableState<String>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState
) {
    // Throws if index is outside items.
    val consoleName = items[index]
    val consoleColor = getConsoleBadgeColor(consoleName)
    // An exact, case-sensitive match.
    val isSelected = consoleName == selectedConsoleState.value
    
    NavigationDrawerItem(
        label = { ConsoleLabel(consoleName, isSelected) },
        selected = isSelected,
        onClick = ConsoleClick(consoleName, coroutineScope, selectedConsoleState, drawerState),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        icon = { ConsoleIcon(isSelected, consoleColor) },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = consoleColor.copy(alpha = 0.15f),
            unselectedContainerColor = Color.Transparent
        )
    )
}
