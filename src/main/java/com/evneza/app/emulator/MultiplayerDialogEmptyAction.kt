package com.evneza.app.emulator

/**
 * Stateless no-op callback; one shared instance serves every caller.
 */
internal object MultiplayerDialogEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
