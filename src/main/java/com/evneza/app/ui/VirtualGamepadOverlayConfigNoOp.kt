/*
 * Provides a layout-change callback that discards every config passed to it.
 */
package com.evneza.app.ui

private object VirtualGamepadOverlayConfigNoOp : (GamepadLayoutConfig) -> Unit {
    override fun invoke(config: GamepadLayoutConfig) = Unit
}
