/*
 * Handles a tap on the "All" drawer row: it writes "All" into the shared selected-console state,
 * then closes the drawer.
 */
package com.evneza.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Class implementation for the "All" consoles button onClick lambda
 */
internal class AllConsoleClick(
    private val coroutineScope: CoroutineScope,
    private val selectedConsoleState: MutableState<String>,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        selectedConsoleState.value = "All"
        // closeDrawer suspends, so it runs in a coroutine on the scope rather than inside invoke.
        coroutineScope.launch {
            closeDrawer(drawerState)
        }
    }
}
