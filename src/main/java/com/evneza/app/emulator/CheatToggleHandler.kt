/*
 * Turns one cheat on or off by id, then saves and reapplies the list. A connected host resends the
 * list to the netplay peer, and a toast reports the new state.
 */
package com.evneza.app.emulator

import android.widget.Toast

internal class CheatToggleHandler(private val activity: NativeEmulatorActivity) : (CheatItem, Boolean) -> Unit {
    override fun invoke(cheat: CheatItem, enabled: Boolean) {
        // Only the first entry with this id is changed.
        val index = activity.cheatsList.indexOfFirst { it.id == cheat.id }
        // An unknown id ends the call here: nothing is saved, applied or synced, and no toast is
        // shown.
        if (index != -1) {
            // The stored entry is replaced by a copy with the new flag, rather than taking the
            // passed-in cheat object.
            activity.cheatsList[index] = activity.cheatsList[index].copy(isEnabled = enabled)
            activity.saveCheats()
            activity.applyAllCheats()
            if (activity.netplayManager.role.value == NetplayRole.HOST) {
                if (activity.netplayManager.isConnected()) {
                    val json = activity.gson.toJson(activity.cheatsList.toList())
                    activity.netplayManager.sendCheats(json)
                }
            }
            val status = if (enabled) "Enabled" else "Disabled"
            Toast.makeText(activity, "Cheat $status", Toast.LENGTH_SHORT).show()
        }
    }
}
