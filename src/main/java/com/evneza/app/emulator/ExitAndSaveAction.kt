/*
 * Callable that hands exit requests to the activity's save-and-exit routine.
 */
package com.evneza.app.emulator

class ExitAndSaveAction(private val activity: Ps2EmulatorActivity) : () -> Unit {
    override fun invoke() {
        activity.exitAndSave()
    }
}
