package com.evneza.app.emulator

import com.evneza.app.ui.GamepadLayoutConfig

/**
 * Replaces only buttonOpacity in the config captured when this was built.
 */
internal class ButtonOpacityChange(
    private val onConfigChanged: (GamepadLayoutConfig) -> Unit,
    private val config: GamepadLayoutConfig
) : Function1<Float, Unit> {
    override fun invoke(opacity: Float) {
        onConfigChanged(config.copy(buttonOpacity = opacity))
    }
}
