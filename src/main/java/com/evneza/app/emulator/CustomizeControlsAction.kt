package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class CustomizeControlsAction(private val showMenuDialog: MutableState<Boolean>, private val isCustomizeControlsMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before control customization mode is entered.
        showMenuDialog.value = false
        // While it is on, presses are ignored (ButtonAction of the PS2 screen).
        isCustomizeControlsMode.value = true
    }
}
