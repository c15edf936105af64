/*
 * Toggles fast-forward on the native emulator and the PS2 emulator. While any netplay connection
 * is open, both show a toast and change nothing.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class FastForwardToggleAction(
    private val activity: NativeEmulatorActivity,
    private val fastForward: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (activity.netplayManager.isConnected()) {
            Toast.makeText(activity, "Fast-Forward is disabled during 2-Player Netplay", Toast.LENGTH_SHORT).show()
        } else {
            // The flag takes the value toggleFastForward returns, so the UI shows the emulator's
            // resulting mode instead of inverting its own copy.
            fastForward.value = activity.surfaceView.toggleFastForward()
        }
    }
}

internal class Ps2FastForwardToggleAction(
    private val activity: Ps2EmulatorActivity
) : () -> Unit {
    override fun invoke() {
        if (activity.netplayManager.isConnected()) {
            Toast.makeText(activity, "Fast-Forward is disabled during 2-Player Netplay", Toast.LENGTH_SHORT).show()
        } else {
            // Unlike the native version, this action holds no Compose flag and updates none.
            activity.toggleFastForward()
        }
    }
}
