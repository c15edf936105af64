/*
 * Stores each edit of the cheat name as typed; trimming happens only on submit.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class CheatNameChange(
    private val cheatName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        cheatName.value = name
    }
}
