/*
 * Holds the on-screen gamepad layout: offsets for three button groups, a size scale and an
 * opacity.
 */
package com.evneza.app.ui

data class GamepadLayoutConfig(
    val dpadOffsetX: Float = 0f,
    val dpadOffsetY: Float = 0f,
    val actionOffsetX: Float = 0f,
    val actionOffsetY: Float = 0f,
    val startSelectOffsetX: Float = 0f,
    val startSelectOffsetY: Float = 0f,
    val buttonScale: Float = 1.0f,
    val buttonOpacity: Float = 0.95f
)
