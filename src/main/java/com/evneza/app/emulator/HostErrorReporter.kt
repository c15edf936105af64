package com.evneza.app.emulator

/**
 * Reports a host exception as [NetplayState.ERROR] while netplay is still running.
 */
internal class HostErrorReporter(
    private val manager: NetplayManager,
    private val error: Exception,
) {
    fun report() {
        // Skipped once netplay has stopped, so a late error cannot overwrite the final state.
        if (manager.isRunning.get()) {
            manager.state.value = NetplayState.ERROR
            manager.statusMessage.value = "Host error: ${error.message}"
        }
    }
}
