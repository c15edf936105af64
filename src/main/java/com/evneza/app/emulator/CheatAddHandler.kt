/*
 * Adds a new cheat, enabled from the start, to the activity's list. It then saves and reapplies
 * the whole list. If this device is the host of a connected netplay session, it also sends the
 * list to the peer.
 */
package com.evneza.app.emulator

import android.widget.Toast

internal class CheatAddHandler(private val activity: NativeEmulatorActivity) : (String, String) -> Unit {
    override fun invoke(name: String, code: String) {
        // Only the code is trimmed, so whitespace pasted around it is not stored or applied; the
        // name is kept exactly as typed.
        val newCheat = CheatItem(name = name, code = code.trim(), isEnabled = true)
        activity.cheatsList.add(newCheat)
        activity.saveCheats()
        activity.applyAllCheats()
        if (activity.netplayManager.role.value == NetplayRole.HOST) {
            if (activity.netplayManager.isConnected()) {
                // toList() takes a snapshot, so the JSON holds the full list as it stands after
                // the add.
                val json = activity.gson.toJson(activity.cheatsList.toList())
                activity.netplayManager.sendCheats(json)
            }
        }
        Toast.makeText(activity, "Cheat Added & Activated!", Toast.LENGTH_SHORT).show()
    }
}
