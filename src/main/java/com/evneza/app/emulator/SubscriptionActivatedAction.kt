/*
 * Hides the subscription dialog and shows a toast that cloud saves are enabled; unlike the dismiss
 * action, it does not resume the VM.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

class SubscriptionActivatedAction(
    private val activity: Ps2EmulatorActivity,
    private val showSubscriptionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialog.value = false
        Toast.makeText(activity, "Evneza Cloud Pass Active! Cloud Saves are now enabled.", Toast.LENGTH_LONG).show()
    }
}
