/*
 * Click handler that sets the shared tab index to 1 when invoked.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableIntState

internal class AddFirstCheatClick(
    private val selectedTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 1
    }
}
