/*
 * Sets the cheats dialog flag to true, leaving the menu flag untouched.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class ShowCheatsAction(private val showCheatsDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCheatsDialog.value = true
    }
}
