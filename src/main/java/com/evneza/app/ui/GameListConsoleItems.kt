/*
 * Fills a lazy column with the console filter entries: one fixed entry first, then one entry per
 * console name, all sharing the selected console, scope and drawer state.
 */
package com.evneza.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GameListConsoleItems(
    private val selectedConsole: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val consoles: MutableState<List<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            AllConsoleItem(selectedConsole, coroutineScope, drawerState)
        }
        // The list is read once, so the item count and the list passed to each ConsoleItem come
        // from the same snapshot.
        val allConsoles = consoles.value
        lazyColumn.items(allConsoles.size) { index ->
            ConsoleItem(allConsoles, index, selectedConsole, coroutineScope, drawerState)
        }
    }
}
