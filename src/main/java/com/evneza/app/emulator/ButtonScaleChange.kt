package com.evneza.app.emulator

import com.evneza.app.ui.GamepadLayoutConfig

/**
 * Replaces only buttonScale in the config captured when this was built.
 */
internal class ButtonScaleChange(
    private val onConfigChanged: (GamepadLayoutConfig) -> Unit,
    private val config: GamepadLayoutConfig
) : Function1<Float, Unit> {
    override fun invoke(scale: Float) {
        onConfigChanged(config.copy(buttonScale = scale))
    }
}
