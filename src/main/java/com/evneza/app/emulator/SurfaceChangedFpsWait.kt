package com.evneza.app.emulator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kr.co.iefriends.pcsx2v2.NativeApp

/**
 * Polls getFPS every 200 ms (up to 30 times, about 6 s) until the FPS
 * counter goes above 0.5, i.e. frames are being rendered, then waits
 * 400 ms and reloads the autosave state on the main thread.
 */
internal suspend fun Ps2EmulatorActivity.surfaceChangedFpsWait() {
    for (i in 1..30) {
        delay(200L)
        // If getFPS throws, it counts as 0 fps and polling continues.
        val fps = runCatching {
            NativeApp.getFPS()
        }.getOrDefault(0f)
        if (fps > 0.5f) break
    }
    // This runs even if the FPS never rose, so the autosave still loads after the timeout.
    delay(400L)
    withContext(Dispatchers.Main) {
        NativeApp.loadAutosaveState()
    }
}
