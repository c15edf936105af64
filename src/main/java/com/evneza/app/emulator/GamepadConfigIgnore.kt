/*
 * A no-op layout callback that discards every config it is given.
 */
package com.evneza.app.emulator

import com.evneza.app.ui.GamepadLayoutConfig

internal object GamepadConfigIgnore : (GamepadLayoutConfig) -> Unit {
    override fun invoke(config: GamepadLayoutConfig) = Unit
}
