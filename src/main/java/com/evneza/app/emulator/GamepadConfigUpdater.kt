/*
 * Writes a new gamepad layout into shared Compose state so readers recompose. Nothing is persisted
 * here.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig

internal class GamepadConfigUpdater(private val gamepadConfig: MutableState<GamepadLayoutConfig>) : (GamepadLayoutConfig) -> Unit {
    override fun invoke(newConfig: GamepadLayoutConfig) { gamepadConfig.value = newConfig }
}
