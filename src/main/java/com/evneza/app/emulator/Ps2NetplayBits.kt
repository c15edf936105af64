/*
 * Bits 0 to 23 are each used once, so any set of held inputs combines with or into a positive Int
 * (CROSS or START gives 4097), and one input is tested with (buttons and X) != 0.
 */
package com.evneza.app.emulator

// Raw `buttons` bitmask for PS2 netplay input; each button or stick direction is one bit.
object Ps2NetplayBits {

    // d-pad
    const val DPAD_UP = 1 shl 4       // 16
    const val DPAD_DOWN = 1 shl 5     // 32
    const val DPAD_LEFT = 1 shl 6     // 64
    const val DPAD_RIGHT = 1 shl 7    // 128
    
    // face buttons
    const val CROSS = 1 shl 0      // 1
    /**
     * Face bits are not listed in ascending order: SQUARE is bit 2 and CIRCLE is bit 1.
     */
    const val SQUARE = 1 shl 2     // 4
    const val CIRCLE = 1 shl 1     // 2
    const val TRIANGLE = 1 shl 3   // 8
    
    // system / shoulders
    const val START = 1 shl 12     // 4096
    const val SELECT = 1 shl 13    // 8192
    const val L1 = 1 shl 8         // 256
    const val R1 = 1 shl 9         // 512
    const val L2 = 1 shl 10        // 1024
    const val R2 = 1 shl 11        // 2048
    const val L3 = 1 shl 14        // 16384
    const val R3 = 1 shl 15        // 32768
    
    // analog stick directions
    const val L_STICK_UP = 1 shl 16    // 65536
    const val L_STICK_DOWN = 1 shl 17  // 131072
    const val L_STICK_LEFT = 1 shl 18  // 262144
    const val L_STICK_RIGHT = 1 shl 19 // 524288
    const val R_STICK_UP = 1 shl 20    // 1048576
    const val R_STICK_DOWN = 1 shl 21  // 2097152
    const val R_STICK_LEFT = 1 shl 22  // 4194304
    const val R_STICK_RIGHT = 1 shl 23 // 8388608
}
