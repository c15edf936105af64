/*
 * Sets preparingRomProgress on the UI thread, so progress can be reported from any thread.
 */
package com.evneza.app.emulator

internal fun Ps2EmulatorActivity.reportBootRomProgress(msg: String) { runOnUiThread { preparingRomProgress.value = msg } }
