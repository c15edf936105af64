package com.evneza.app.emulator

internal class RewindStopAction(private val activity: NativeEmulatorActivity) : () -> Unit {
    override fun invoke() {
        // Uses the same connection check as start, so stop is also skipped while connected.
        if (!activity.netplayManager.isConnected()) {
            activity.surfaceView.stopRewind()
        }
    }
}
