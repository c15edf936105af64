/*
 * Provides a fast-forward toggle callback that does nothing when it is invoked.
 */
package com.evneza.app.ui

private object VirtualGamepadOverlayFastForwardToggleNoOp : () -> Unit {
    override fun invoke() = Unit
}
