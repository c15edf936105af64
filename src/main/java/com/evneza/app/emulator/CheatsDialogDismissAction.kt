/*
 * Sets the shared Compose flag for the cheats dialog to false; calling it again leaves the flag
 * false.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class CheatsDialogDismissAction(private val showCheatsDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCheatsDialog.value = false
    }
}
