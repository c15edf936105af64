/*
 * Handles a tap on one console's drawer row by storing that console's name as the shared selection
 * and closing the drawer in a coroutine on the given scope.
 */
package com.evneza.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Class implementation for console button onClick lambda
 */
internal class ConsoleClick(
    private val consoleName: String,
    private val coroutineScope: CoroutineScope,
    private val selectedConsoleState: MutableState<String>,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        selectedConsoleState.value = consoleName
        coroutineScope.launch {
            closeDrawerAfterConsoleClick(drawerState)
        }
    }
}
