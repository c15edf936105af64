/*
 * Handles a cloud-save lookup result: it picks the save for the current game, downloads it into
 * the user save file and shows a toast for each outcome. When the download finishes,
 * LoadCloudSaveAction loads the state.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState

class CloudSavesFoundAction(
    private val activity: Ps2EmulatorActivity,
    private val userSaveExists: MutableState<Boolean>,
    private val showMenuDialog: MutableState<Boolean>
) : (List<CloudSaveItem>?) -> Unit {
    override fun invoke(saves: List<CloudSaveItem>?) {
        // Null means the lookup failed; an empty list instead falls through to the not-found
        // toast.
        if (saves == null) {
            Toast.makeText(activity, "Failed to fetch cloud saves", Toast.LENGTH_SHORT).show()
            return
        }
        // Keys keep only lowercase letters and digits, e.g. ROM "Game_Name (USA).iso" gives
        // "gamenameusa".
        val actualGameId = activity.resolvedRomFile.nameWithoutExtension.lowercase().replace(Regex("[^a-z0-9]"), "")
        val normalizedTarget = activity.gameTitle.lowercase().replace(Regex("[^a-z0-9]"), "")
        
        // Match by exact title first, then by normalized (alphanumeric-only) title or id
        val save = saves.find { it.gameTitle.equals(activity.gameTitle, ignoreCase = true) || it.gameTitle.equals(activity.resolvedRomFile.nameWithoutExtension, ignoreCase = true) } ?: saves.find { item ->
            val itemTitle = item.gameTitle.lowercase().replace(Regex("[^a-z0-9]"), "")
            // The isNotEmpty checks stop an empty key from matching every save, since every string
            // contains the empty one; the substring test lets title "gamename" match id
            // "gamenameusa".
            val itemId = item.gameId.lowercase().replace(Regex("[^a-z0-9]"), "")
            // find returns the first match in list order, so when several saves match loosely,
            // the earliest listed one is downloaded.
            item.gameTitle.equals(activity.gameTitle, ignoreCase = true) ||
            item.gameTitle.equals(activity.resolvedRomFile.nameWithoutExtension, ignoreCase = true) ||
            (itemTitle.isNotEmpty() && (itemTitle == actualGameId || itemTitle == normalizedTarget || (actualGameId.isNotEmpty() && (actualGameId.contains(itemTitle) || itemTitle.contains(actualGameId))))) ||
            (itemId.isNotEmpty() && (itemId == actualGameId || itemId == normalizedTarget))
        }
        
        if (save != null) {
            Toast.makeText(activity, "☁️ Downloading Save...", Toast.LENGTH_SHORT).show()
            // userSaveFile is the same file LoadCloudSaveAction checks and then loads through slot
            // 0.
            CloudSaveManager.downloadSave(save.downloadUrl, activity.userSaveFile, LoadCloudSaveAction(activity, userSaveExists, showMenuDialog))
        } else {
            Toast.makeText(activity, "No cloud save found for ${activity.gameTitle}", Toast.LENGTH_LONG).show()
        }
    }
}
