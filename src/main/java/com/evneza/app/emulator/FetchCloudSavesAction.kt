/*
 * Two menu actions load the signed-in user's cloud save into the running game. Each first requires
 * a current user, then an active subscription. Without a subscription the menu closes and the
 * subscription dialog opens, because both dialogs are Compose flags passed in by the caller. The
 * native action fetches the save list, picks a matching entry, downloads it over
 * activity.userSaveFile, loads it into surfaceView, reapplies cheats and resumes play. The PS2
 * action only starts the fetch and hands the list to CloudSavesFoundAction.
 */
package com.evneza.app.emulator

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager

internal class FetchCloudSavesAction(private val activity: NativeEmulatorActivity, private val showMenuDialog: MutableState<Boolean>, private val showSubscriptionDialog: MutableState<Boolean>, private val userSaveExists: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val user = AuthManager.auth.currentUser
        if (user == null) {
            Toast.makeText(activity, "Sign in required for Cloud Saves", Toast.LENGTH_SHORT).show()
            return
        }
    
        if (!SubscriptionManager.isSubscribed.value) { 
            showMenuDialog.value = false
            showSubscriptionDialog.value = true
            return
        }
        
        Toast.makeText(activity, "☁️ Fetching Cloud Saves...", Toast.LENGTH_SHORT).show()
        CloudSaveManager.fetchCloudSaves(user.uid) { saves ->
            if (saves == null) {
                Toast.makeText(activity, "Failed to fetch cloud saves", Toast.LENGTH_SHORT).show()
                return@fetchCloudSaves
            }
            val currentRomName = activity.resolvedRomFile.nameWithoutExtension
            // Keys lowercase the name and drop everything but a-z and 0-9, so a ROM named "Metal
            // Slug X (USA)" gives the key "metalslugxusa".
            val currentRomKey = currentRomName.lowercase().replace("[^a-z0-9]".toRegex(), "")
            val currentTitleKey = activity.gameTitle.lowercase().replace("[^a-z0-9]".toRegex(), "")

            // A save of exactly this title or ROM name comes first; else the first looser match in
            // the order the saves arrive is taken, and no timestamp sorting happens here.
            val latestSave = saves.firstOrNull { it.gameTitle.equals(activity.gameTitle, ignoreCase = true) || it.gameTitle.equals(currentRomName, ignoreCase = true) } ?: saves.firstOrNull { item ->
                val itemKey = item.gameTitle.lowercase().replace("[^a-z0-9]".toRegex(), "")
                val itemIdKey = item.gameId.lowercase().replace("[^a-z0-9]".toRegex(), "")
                val matchesTitle = item.gameTitle.equals(activity.gameTitle, ignoreCase = true)
                val matchesRom = item.gameTitle.equals(currentRomName, ignoreCase = true)
                // An empty item key is rejected because it would equal an empty current key and is
                // contained in every key. Containment runs both ways, so the item key "metalslug"
                // is found inside "metalslugxusa", and a save for a related title can be picked.
                val matchesKey = itemKey.isNotEmpty() && (
                    itemKey == currentRomKey ||
                    itemKey == currentTitleKey ||
                    (currentRomKey.isNotEmpty() && (currentRomKey.contains(itemKey) || itemKey.contains(currentRomKey)))
                )
                // Game ids match only by exact key equality, never by containment.
                val matchesId = itemIdKey.isNotEmpty() && (
                    itemIdKey == currentRomKey ||
                    itemIdKey == currentTitleKey
                )

                matchesTitle || matchesRom || matchesKey || matchesId
            }

            if (latestSave != null) {
                Toast.makeText(activity, "☁️ Downloading Save...", Toast.LENGTH_SHORT).show()
                // The download targets activity.userSaveFile, the same file UploadSaveAction
                // captures into, so success is checked by both the callback flag and the file's
                // existence.
                CloudSaveManager.downloadSave(latestSave.downloadUrl, activity.userSaveFile) { success ->
                    if (success && activity.userSaveFile.exists()) {
                        userSaveExists.value = true

                        // Now load the newly downloaded file into the active game engine
                        if (activity.surfaceView.loadState(activity.userSaveFile.absolutePath)) {
                            activity.applyAllCheats()
                            showMenuDialog.value = false
                            activity.isPausedByUser = false
                            activity.surfaceView.resumeEmulation()
                            
                            Toast.makeText(activity, "☁️ Cloud Save Loaded (${latestSave.timestamp})!", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, "Failed to load state", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(activity, "Failed to download cloud save", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(activity, "No cloud save found for ${activity.gameTitle}", Toast.LENGTH_LONG).show()
            }
        }
    }
}

class Ps2FetchCloudSavesAction(
    private val activity: Ps2EmulatorActivity,
    private val showMenuDialog: MutableState<Boolean>,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val userSaveExists: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val user = AuthManager.auth.currentUser
        if (user == null) {
            Toast.makeText(activity, "Sign in required for Cloud Saves", Toast.LENGTH_SHORT).show()
            return
        }
        
        val isPro = SubscriptionManager.isSubscribed.value
        if (!isPro) {
            showMenuDialog.value = false
            showSubscriptionDialog.value = true
            return
        }
        
        Toast.makeText(activity, "☁️ Fetching Cloud Saves...", Toast.LENGTH_SHORT).show()
        // Selecting and loading a save is done by CloudSavesFoundAction, which receives the same
        // save-exists and menu flags.
        CloudSaveManager.fetchCloudSaves(user.uid, CloudSavesFoundAction(activity, userSaveExists, showMenuDialog))
    }
}
