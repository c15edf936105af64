/*
 * Zero-argument handler that passes its captured cheat to the delete callback.
 */
package com.evneza.app.emulator

internal class CheatDelete(
    private val onDeleteCheat: (CheatItem) -> Unit,
    private val cheat: CheatItem,
) : () -> Unit {
    override fun invoke() {
        return onDeleteCheat(cheat)
    }
}
