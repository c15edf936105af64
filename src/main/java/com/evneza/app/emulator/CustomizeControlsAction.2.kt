package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

class CustomizeControlsAction(
    private val showMenuDialog: MutableState<Boolean>,
    private val customizeControlsMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // While customizeControlsMode is on, ButtonAction ignores every press.
        showMenuDialog.value = false
        customizeControlsMode.value = true
    }
}
