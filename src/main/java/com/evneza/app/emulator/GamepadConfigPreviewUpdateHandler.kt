/*
 * Stores each updated gamepad layout in the shared Compose state so readers recompose; it does not
 * persist it.
 */
package com.evneza.app.emulator

import androidx.compose.runtime.MutableState
import com.evneza.app.ui.GamepadLayoutConfig

internal class GamepadConfigPreviewUpdateHandler(
    private val gamepadConfig: MutableState<GamepadLayoutConfig>
) : (GamepadLayoutConfig) -> Unit {
    override fun invoke(updated: GamepadLayoutConfig) {
        gamepadConfig.value = updated
    }
}
