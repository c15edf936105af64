/*
 * Calls NativeApp.enablePad2 thirty times, 250 ms apart, about 7.5 s in all.
 */
package com.evneza.app.emulator

import android.util.Log
import kotlinx.coroutines.delay
import kr.co.iefriends.pcsx2v2.NativeApp

internal suspend fun Ps2EmulatorActivity.enablePad2Retry() {
    repeat(30) { i ->
        delay(250L)
        // runCatching logs a failed attempt without ending the loop, and a successful attempt does
        // not stop it either.
        runCatching { NativeApp.enablePad2() }
            .onFailure { Log.w(TAG, "enablePad2 attempt #${i + 1}: ${it.message}") }
    }
}
