/*
 * Provides a multiplayer click callback that does nothing when it is invoked.
 */
package com.evneza.app.ui

private object VirtualGamepadOverlayMultiplayerClickNoOp : () -> Unit {
    override fun invoke() = Unit
}
