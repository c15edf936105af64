/*
 * Stores each edit of the cheat code as typed; trimming happens only on submit.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState

internal class CheatCodeChange(
    private val cheatCode: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(code: String) {
        cheatCode.value = code
    }
}
