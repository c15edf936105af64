/*
 * Refreshes the FPS text once a second while showFps is on, posting itself back to statsHandler
 * after every run.
 */
package com.evneza.app.emulator

import java.util.Locale
import kr.co.iefriends.pcsx2v2.NativeApp

class StatsRunnable(private val activity: Ps2EmulatorActivity) : Runnable {
    override fun run() {
        try {
            if (activity.showFps.value) {
                val fps = NativeApp.getFPS()
                // Non-positive readings keep the last shown value.
                if (fps > 0) {
                    activity.fpsState.value = String.format(Locale.US, "%.1f FPS", fps)
                }
            }
        } catch (e: Throwable) { }
        // Reschedules itself once per second
        activity.statsHandler.postDelayed(this, 1000)
    }
}
