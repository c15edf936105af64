/*
 * A no-op offset callback for places that need one but ignore the offset.
 */
package com.evneza.app.emulator

import androidx.compose.ui.geometry.Offset

internal object AnalogStickIgnoreOffset : (Offset) -> Unit {
    override fun invoke(offset: Offset) = Unit
}
