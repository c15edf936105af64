package com.evneza.app.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.evneza.app.models.Game
import com.evneza.app.models.InAppPopupConfig
import com.evneza.app.ui.GameDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InAppPopupManager {
    private const val TAG = "InAppPopupManager"
    private const val PREFS_NAME = "evneza_popups_prefs"
    
    val activePopup = mutableStateOf<InAppPopupConfig?>(null)
    
    // Popups dismissed during this session, used by the EVERY_SESSION mode
    private val sessionDismissedIds = mutableSetOf<String>()

    /**
     * Fetches the active popup for the given screen from the backend, checks local dismissal
     * state and target screens, and exposes the popup for display.
     */
    fun checkActivePopup(context: Context, currentScreen: String = "MAIN_MENU") {
        // Each call starts its own IO coroutine, tied to no lifecycle. Overlapping calls may
        // finish in any order, and the last write wins.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Fetch currently active announcement
                val response = RetrofitClient.api.getActiveAnnouncement(currentScreen)
                val incomingPopup = response.popup
                Log.d(TAG, "checkActivePopup response: success=${response.success}, hasActivePopup=${response.hasActivePopup}, popupId=${incomingPopup?._id}")
                
                if (response.hasActivePopup && incomingPopup != null) {
                    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    var shouldDisplay = true
                    // The mode is normalized, so " once_per_device" matches. An unlisted mode
                    // skips every dismissal check.
                    val showMode = incomingPopup.showMode.trim().uppercase()
                    
                    when (showMode) {
                        "ONCE_PER_DEVICE", "ALWAYS_UNTIL_DISMISSED" -> {
                            // Both modes read the key dismissPopup writes, so a dismissal survives
                            // app restarts.
                            if (prefs.getBoolean("dismissed_${incomingPopup._id}", false)) {
                                shouldDisplay = false
                                Log.d(TAG, "Popup ${incomingPopup._id} already dismissed on this device (mode=$showMode). Skipping.")
                            }
                        }
                        "EVERY_SESSION" -> {
                            // This set lives only in memory, so the popup returns once the process
                            // restarts.
                            if (sessionDismissedIds.contains(incomingPopup._id)) {
                                shouldDisplay = false
                                Log.d(TAG, "Popup ${incomingPopup._id} already dismissed in current session. Skipping.")
                            }
                        }
                    }
                    
                    // Check if current screen matches targetScreens
                    if (shouldDisplay) {
                        // For example, "main_menu, Store" becomes [MAIN_MENU, STORE]. "ALL"
                        // matches every screen.
                        val targetScreens = incomingPopup.targetScreens.split(",").map { it.trim().uppercase() }
                        val currentScreenUpper = currentScreen.trim().uppercase()
                        if (!targetScreens.contains("ALL") && !targetScreens.contains(currentScreenUpper)) {
                            shouldDisplay = false
                            Log.d(TAG, "Popup targetScreens '${incomingPopup.targetScreens}' does not match current screen '$currentScreen'. Skipping.")
                        }
                    }
                    
                    // A filtered-out popup leaves activePopup unchanged, so a popup already shown
                    // stays set.
                    if (shouldDisplay) {
                        // activePopup is Compose state, so it is written on the main thread.
                        withContext(Dispatchers.Main) {
                            activePopup.value = incomingPopup
                            Log.i(TAG, "Active popup displayed: ${incomingPopup.title} (${incomingPopup._id})")
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // Clear any cached popup if no longer active
                        if (activePopup.value != null) {
                            activePopup.value = null
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, and the current popup is kept as it was.
                Log.e(TAG, "Failed to check active popup: ${e.message}", e)
            }
        }
    }

    /**
     * Dismisses the popup. A non-blank popup ID is persisted as dismissed in SharedPreferences
     * and remembered for the current session.
     */
    fun dismissPopup(context: Context, popupId: String) {
        // A blank ID only hides the popup. Nothing is recorded, so the next check can show it
        // again.
        if (popupId.isNotBlank()) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean("dismissed_$popupId", true).apply()
            sessionDismissedIds.add(popupId)
        }
        activePopup.value = null
        Log.d(TAG, "Popup dismissed: $popupId")
    }
    
    /**
     * Resolves the target actionUrl into deep-links or invokes native intents.
     */
    fun handleActionUrl(context: Context, actionUrl: String?) {
        if (actionUrl.isNullOrBlank()) return
        try {
            val uri = Uri.parse(actionUrl.trim())
            // Only evneza links carrying id, gameId or title open GameDetailActivity, and id is
            // read before gameId. Everything else falls through to ACTION_VIEW.
            if (uri.scheme != null && uri.scheme.equals("evneza", ignoreCase = true)) {
                val gameId = uri.getQueryParameter("id") ?: uri.getQueryParameter("gameId")
                val gameTitle = uri.getQueryParameter("title")
                val console = uri.getQueryParameter("console")
                
                if (!gameId.isNullOrBlank() || !gameTitle.isNullOrBlank()) {
                    val intent = Intent(context, GameDetailActivity::class.java).apply {
                        // The screen reads the game as one extra; the link gives only these fields.
                        putExtra("GAME", Game(_id = gameId ?: "", title = gameTitle ?: "", console = console ?: ""))
                        // NEW_TASK lets a non-Activity context start the screen.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    return
                }
            }
            
            // Fall back to a generic view intent
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // This also catches the case where no app can handle the URI.
            Log.e(TAG, "Error opening action URL '$actionUrl': ${e.message}", e)
        }
    }
}
