/*
 * Removes a cheat by id, then saves and reapplies the remaining cheats. A connected host also
 * sends the updated list to the netplay peer.
 */
package com.evneza.app.emulator

import android.widget.Toast

internal class CheatRemoveHandler(private val activity: NativeEmulatorActivity) : (CheatItem) -> Unit {
    override fun invoke(cheat: CheatItem) {
        // removeAll drops every entry that has this id, so duplicates sharing the id are all
        // removed. If no entry matches, the list is still saved and resent.
        activity.cheatsList.removeAll(CheatMatchPredicate(cheat))
        activity.saveCheats()
        activity.applyAllCheats()
        if (activity.netplayManager.role.value == NetplayRole.HOST) {
            if (activity.netplayManager.isConnected()) {
                val json = activity.gson.toJson(activity.cheatsList.toList())
                activity.netplayManager.sendCheats(json)
            }
        }
        Toast.makeText(activity, "Cheat Removed", Toast.LENGTH_SHORT).show()
    }
}
