/*
 * Restores state from userSaveFile through performLoadState. On success it closes the menu,
 * resumes the VM and confirms with a toast.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun Ps2EmulatorActivity.loadGameAction(showMenuDialog: MutableState<Boolean>) {
                // When there is no save file, nothing happens: no toast appears and the menu stays
                // open.
                if (userSaveFile.exists()) {
                    if (performLoadState(0, userSaveFile)) {
                        showMenuDialog.value = false
                        resumeVm()
                        Toast.makeText(
                            this@loadGameAction,
                            "Game Loaded!",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // On failure the menu stays open and the VM is not resumed.
                        Toast.makeText(
                            this@loadGameAction,
                            "Failed to load state",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
}
