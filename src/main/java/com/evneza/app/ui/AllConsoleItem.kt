/*
 * Draws the "All" row of a lazy drawer list. The row compares the literal "All" with the shared
 * selected-console state to decide its highlight. On tap it hands that state, the scope and the
 * drawer to AllConsoleClick, which sets the state to "All" and closes the drawer. Reading the
 * state here subscribes this composable, so the highlight moves on the next recomposition after
 * any tap.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideogameAsset
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Helper for the "All" consoles button
 */
@Composable
internal fun LazyItemScope.AllConsoleItem(
    selectedConsoleState: MutableState<String>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState
) {
    val allConsole = "All"
    // This string must match the one AllConsoleClick writes, or the row would never show as
    // selected after its own tap.
    val isSelected = allConsole == selectedConsoleState.value
    NavigationDrawerItem(
        label = { 
            Text(
                text = "All",
                color = textGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        },
        selected = isSelected,
        onClick = AllConsoleClick(coroutineScope, selectedConsoleState, drawerState),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        icon = { Icon(Icons.Default.VideogameAsset, contentDescription = null, tint = accentOrange) },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = accentOrange.copy(alpha = 0.15f),
            unselectedContainerColor = Color.Transparent
        )
    )
}
