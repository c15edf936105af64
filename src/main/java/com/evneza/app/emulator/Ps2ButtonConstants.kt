package com.evneza.app.emulator

import android.view.KeyEvent

/**
 * Ps2ButtonConstants — default PS2 button key codes.
 */
object Ps2ButtonConstants {
    // Face buttons
    const val CROSS     = 96
    const val CIRCLE    = 97
    const val SQUARE    = 99
    const val TRIANGLE  = 100

    // Shoulders
    const val L1        = 102
    const val R1        = 103
    const val L2        = 104
    const val R2        = 105

    // Sticks (click)
    const val L3        = 106
    const val R3        = 107

    // System
    const val START     = 108
    const val SELECT    = 109

    // D-Pad
    const val DPAD_UP    = KeyEvent.KEYCODE_DPAD_UP
    const val DPAD_DOWN  = KeyEvent.KEYCODE_DPAD_DOWN
    const val DPAD_LEFT  = KeyEvent.KEYCODE_DPAD_LEFT
    const val DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT

    // Analog sticks
    const val R_STICK_UP    = 120
    /**
     * Values run clockwise from up (up, right, down, left), so RIGHT follows UP numerically; the
     * left stick does the same.
     */
    const val R_STICK_DOWN  = 122
    const val R_STICK_LEFT  = 123
    const val R_STICK_RIGHT = 121
    const val L_STICK_UP    = 110
    const val L_STICK_DOWN  = 112
    const val L_STICK_LEFT  = 113
    const val L_STICK_RIGHT = 111
}
