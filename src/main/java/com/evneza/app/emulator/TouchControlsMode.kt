package com.evneza.app.emulator

/** When to show the on-screen touch controls. */
enum class TouchControlsMode {
    /** Decided automatically. */
    AUTO,
    /** Always draw the on-screen pads. */
    ALWAYS_SHOW,
    /** Never draw the on-screen pads. */
    HIDDEN,
}
