package com.evneza.app.emulator

import android.widget.Toast

internal class FastForwardToggleAction(
    private val activity: Ps2EmulatorActivity
) : () -> Unit {
    override fun invoke() {
        // Blocked during any netplay session, like rewind; offline, each call toggles.
        if (activity.netplayManager.isConnected) {
            Toast.makeText(activity, "Fast-Forward is disabled during 2-Player Netplay", Toast.LENGTH_SHORT).show()
        } else {
            activity.toggleFastForward()
        }
    }
}
