/*
 * Writes state to userSaveFile through performSaveState and reports the outcome with a short
 * toast.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun Ps2EmulatorActivity.saveGameAction(userSaveExists: MutableState<Boolean>) {
                if (performSaveState(0, userSaveFile)) {
                    // The flag is set only on success. A failed save leaves it as it was, even if
                    // an older save file exists.
                    userSaveExists.value = true
                    Toast.makeText(
                        this@saveGameAction,
                        "Game Saved Successfully!",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@saveGameAction,
                        "Failed to save state",
                        Toast.LENGTH_SHORT
                    ).show()
                }
}
