/*
 * Passes the switch's new checked state, together with the captured cheat, to the toggle callback.
 */
package com.evneza.app.emulator

internal class CheatToggle(
    private val onToggleCheat: (CheatItem, Boolean) -> Unit,
    private val cheat: CheatItem,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        return onToggleCheat(cheat, enabled)
    }
}
