/*
 * Loads one native save slot for rewind, logging the slot and the caller's remaining count; a
 * failure is logged, not thrown.
 */
package com.evneza.app.emulator

import android.util.Log
import kr.co.iefriends.pcsx2v2.NativeApp

internal fun loadRewindSlot(activity: Ps2EmulatorActivity, targetSlot: Int, remainingCount: Int) {
    try {
        NativeApp.loadStateFromSlot(targetSlot)
        Log.d(activity.TAG, "Loaded rewind slot $targetSlot, remaining slots: $remainingCount")
    } catch (e: Exception) {
        Log.e(activity.TAG, "Error loading rewind slot $targetSlot", e)
    }
}
