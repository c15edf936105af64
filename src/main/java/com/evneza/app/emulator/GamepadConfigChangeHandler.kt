/*
 * Swaps in the edited layout as the new value of the shared state, so Compose readers recompose
 * with it.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig

internal class GamepadConfigChangeHandler(private val gamepadConfig: MutableState<GamepadLayoutConfig>) : (GamepadLayoutConfig) -> Unit {
    override fun invoke(newConfig: GamepadLayoutConfig) {
        gamepadConfig.value = newConfig
    }
}
