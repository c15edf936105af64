/*
 * Maps each PS2 button to an Android KeyEvent key code, with analog stick directions given as
 * plain integers.
 */
package com.evneza.app.emulator

import android.view.KeyEvent

/**
 * Ps2ButtonConstants — default PS2 button key codes.
 */
object Ps2ButtonConstants {
    // Face buttons
    const val CROSS     = KeyEvent.KEYCODE_BUTTON_A
    const val CIRCLE    = KeyEvent.KEYCODE_BUTTON_B
    const val SQUARE    = KeyEvent.KEYCODE_BUTTON_X
    const val TRIANGLE  = KeyEvent.KEYCODE_BUTTON_Y

    // Shoulders
    const val L1        = KeyEvent.KEYCODE_BUTTON_L1
    const val R1        = KeyEvent.KEYCODE_BUTTON_R1
    const val L2        = KeyEvent.KEYCODE_BUTTON_L2
    const val R2        = KeyEvent.KEYCODE_BUTTON_R2

    // Sticks (click)
    const val L3        = KeyEvent.KEYCODE_BUTTON_THUMBL
    const val R3        = KeyEvent.KEYCODE_BUTTON_THUMBR

    // System
    const val START     = KeyEvent.KEYCODE_BUTTON_START
    const val SELECT    = KeyEvent.KEYCODE_BUTTON_SELECT

    // D-Pad
    const val DPAD_UP    = KeyEvent.KEYCODE_DPAD_UP
    const val DPAD_DOWN  = KeyEvent.KEYCODE_DPAD_DOWN
    const val DPAD_LEFT  = KeyEvent.KEYCODE_DPAD_LEFT
    const val DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT

    // Analog sticks
    const val R_STICK_UP    = 120
    const val R_STICK_DOWN  = 122
    const val R_STICK_LEFT  = 123
    const val R_STICK_RIGHT = 121
    /**
     * Each left-stick code is the matching right-stick code minus ten, for example L_STICK_LEFT
     * 113 = R_STICK_LEFT 123 − 10.
     */
    const val L_STICK_UP    = 110
    const val L_STICK_DOWN  = 112
    const val L_STICK_LEFT  = 113
    const val L_STICK_RIGHT = 111
}
