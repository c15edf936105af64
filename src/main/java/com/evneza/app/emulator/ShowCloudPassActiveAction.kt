/*
 * Closes the subscription dialog and shows a long toast confirming that cloud saves are enabled.
 * Unlike the other dismiss actions, it does not resume emulation.
 */
package com.evneza.app.emulator

import android.widget.Toast

import androidx.compose.runtime.MutableState

class ShowCloudPassActiveAction(
    private val activity: NativeEmulatorActivity,
    private val showSubscriptionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialog.value = false
        Toast.makeText(
            activity,
            "Evneza Cloud Pass Active! Cloud Saves are now enabled.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
