/*
 * Submits the add-cheat form from a keyboard action. When the code text is not blank, it passes a
 * trimmed name and code to onAddCheat, clears both fields and sets the selected tab index to 0.
 */
package com.evneza.app.emulator

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AddCheatAction(
    private val cheats: List<CheatItem>,
    private val onAddCheat: (String, String) -> Unit,
    private val cheatCode: MutableState<String>,
    private val cheatName: MutableState<String>,
    private val selectedTab: MutableIntState
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        if (cheatCode.value.isNotBlank()) {
            // A blank name falls back to a numbered default: with three cheats in the list, it
            // becomes "Cheat #4".
            val name = if (cheatName.value.isNotBlank()) cheatName.value.trim() else "Cheat #${cheats.size + 1}"
            onAddCheat(name, cheatCode.value.trim())
            cheatName.value = ""
            cheatCode.value = ""
            selectedTab.intValue = 0
        }
    }
}
