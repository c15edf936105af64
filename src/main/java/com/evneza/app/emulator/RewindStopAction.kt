/*
 * Stops rewind on the native or PS2 emulator only while no netplay connection is open. When
 * connected, the call does nothing and, unlike the start actions, shows no message.
 */
package com.evneza.app.emulator

internal class RewindStopAction(private val activity: NativeEmulatorActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.netplayManager.isConnected()) {
            activity.surfaceView.stopRewind()
        }
    }
}

internal class Ps2RewindStopAction(
    private val activity: Ps2EmulatorActivity
) : () -> Unit {
    override fun invoke() {
        if (!activity.netplayManager.isConnected()) {
            activity.stopRewind()
        }
    }
}
