/*
 * Submits the add-cheat form from a click, with the same steps as the keyboard action. Non-blank
 * code is passed trimmed to onAddCheat, then both fields are cleared and tab 0 is selected.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AddCheatClick(
    private val cheats: List<CheatItem>,
    private val onAddCheat: (String, String) -> Unit,
    private val cheatCode: MutableState<String>,
    private val cheatName: MutableState<String>,
    private val selectedTab: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // Whitespace-only code is ignored and leaves every field as it was.
        if (cheatCode.value.isNotBlank()) {
            val name = if (cheatName.value.isNotBlank()) cheatName.value.trim() else "Cheat #${cheats.size + 1}"
            onAddCheat(name, cheatCode.value.trim())
            cheatName.value = ""
            cheatCode.value = ""
            selectedTab.intValue = 0
        }
    }
}
