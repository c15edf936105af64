/*
 * Provides a turbo toggle callback that does nothing when it is invoked.
 */
package com.evneza.app.ui

private object VirtualGamepadOverlayTurboToggleNoOp : () -> Unit {
    override fun invoke() = Unit
}
