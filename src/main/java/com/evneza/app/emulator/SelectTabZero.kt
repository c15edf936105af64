/*
 * Click handler that sets the shared tab index to 0 when invoked.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableIntState

internal class SelectTabZero(
    private val selectedTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 0
    }
}
