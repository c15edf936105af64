package com.evneza.app.emulator

internal class RewindStopAction(
    private val activity: Ps2EmulatorActivity
) : () -> Unit {
    override fun invoke() {
        // Same guard as RewindStartAction; stopRewind is skipped during netplay.
        if (!activity.netplayManager.isConnected) {
            activity.stopRewind()
        }
    }
}
