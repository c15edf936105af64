/*
 * Restores a game at start-up from a given state file through performLoadState, falling back to
 * the native autosave when that load reports failure.
 */
package com.evneza.app.emulator

import android.util.Log
import android.widget.Toast
import java.io.File
import kr.co.iefriends.pcsx2v2.NativeApp

internal fun loadInitialState(activity: Ps2EmulatorActivity, stateToLoad: File) {
    // A missing or zero-length file skips both attempts.
    if (stateToLoad.exists() && stateToLoad.length() > 0) {
        if (activity.performLoadState(1, stateToLoad)) {
            Toast.makeText(activity, "Game resumed from autosave", Toast.LENGTH_SHORT).show()
        } else {
            try {
                if (NativeApp.hasAutosaveState()) {
                    NativeApp.loadAutosaveState()
                    Toast.makeText(activity, "Autosave restored", Toast.LENGTH_SHORT).show()
                }
            } catch (fallbackErr: Throwable) {
                Log.e(activity.TAG, "Autosave fallback failed", fallbackErr)
            }
        }
    }
}
