package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class CustomizeControlsAction(private val showMenuDialogDelegate: MutableState<Boolean>, private val isCustomizeControlsModeDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before control customization mode is entered.
        showMenuDialogDelegate.value = false
        // While it is on, presses are ignored (ButtonAction of the PS2 screen).
        isCustomizeControlsModeDelegate.value = true
    }
}
