/*
 * Replaces the shared gamepad layout state with the updated value, which readers of that state
 * then recompose from.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig

internal class GamepadConfigUpdateHandler(
    private val gamepadConfig: MutableState<GamepadLayoutConfig>
) : (GamepadLayoutConfig) -> Unit {
    override fun invoke(updated: GamepadLayoutConfig) {
        gamepadConfig.value = updated
    }
}
