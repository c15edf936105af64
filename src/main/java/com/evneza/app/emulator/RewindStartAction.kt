/*
 * Starts rewind on the native or PS2 emulator only when no netplay connection is open. While
 * connected, a toast says rewind is disabled and nothing else happens.
 */
package com.evneza.app.emulator

import android.widget.Toast

internal class RewindStartAction(private val activity: NativeEmulatorActivity) : () -> Unit {
    override fun invoke() {
        if (activity.netplayManager.isConnected()) {
            Toast.makeText(activity, "Rewind is disabled during 2-Player Netplay", Toast.LENGTH_SHORT).show()
        } else {
            activity.surfaceView.startRewind()
        }
    }
}

internal class Ps2RewindStartAction(
    private val activity: Ps2EmulatorActivity
) : () -> Unit {
    override fun invoke() {
        if (activity.netplayManager.isConnected()) {
            Toast.makeText(activity, "Rewind is disabled during 2-Player Netplay", Toast.LENGTH_SHORT).show()
        } else {
            // The PS2 activity starts rewind itself; there is no surface view call here.
            activity.startRewind()
        }
    }
}
