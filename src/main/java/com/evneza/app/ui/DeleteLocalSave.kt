/*
 * When invoked, deletes the save's file, shows a short toast and reloads the local saves state
 * through refreshLocalSaves.
 */
package com.evneza.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class DeleteLocalSave(
    private val saveItem: LocalSaveItem,
    private val context: Context,
    private val localSaves: MutableState<List<LocalSaveItem>>,
) : Function0<Unit> {
    override fun invoke() {
        // If the file is already missing, nothing happens: there is no toast and no refresh.
        if (saveItem.file.exists()) {
            saveItem.file.delete()
            Toast.makeText(context, "Save state deleted", Toast.LENGTH_SHORT).show()
            refreshLocalSaves(context, localSaves)
        }
    }
}
