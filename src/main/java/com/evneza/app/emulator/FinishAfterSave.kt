package com.evneza.app.emulator

private suspend fun Ps2EmulatorActivity.finishAfterSave() {
    // The VM is paused before finish() is called.
    pauseVm()
    finish()
}
