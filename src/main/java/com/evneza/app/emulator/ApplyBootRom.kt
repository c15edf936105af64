/*
 * Completes boot ROM preparation: an existing file becomes the resolved ROM and marks the engine
 * ready, while a null or missing file shows a toast and closes the activity.
 */
package com.evneza.app.emulator

import android.widget.Toast
import java.io.File

internal suspend fun Ps2EmulatorActivity.applyBootRom(bootRom: File?) {
        if (bootRom != null && bootRom.exists()) {
            resolvedRomFile = bootRom
            isPreparingRom.value = false
            isEngineReady.value = true
            // statsRunnable is posted to statsHandler only after the ROM is resolved and the ready
            // flags are set.
            statsHandler.post(statsRunnable)
        } else {
            Toast.makeText(this@applyBootRom, "Failed to locate or unpack PS2 disc", Toast.LENGTH_LONG).show()
            finish()
        }
}
