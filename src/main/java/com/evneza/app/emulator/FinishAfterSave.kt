/*
 * Pauses the VM with pauseVm and then closes the activity.
 */
package com.evneza.app.emulator

internal suspend fun Ps2EmulatorActivity.finishAfterSave() {
    pauseVm()
    finish()
}
