package com.evneza.app.achievements

import a0.Logs
import android.util.Log
import com.evneza.app.network.RetrofitClient
import com.google.firebase.auth.FirebaseAuth
import n6.DeviceIds

/**
 * Tells the backend that the user unlocked this trophy.
 * Uses Firebase UID if logged in, otherwise falls back to Device ID, then to "anon_device".
 * Failures are logged but never crash the app.
 */
suspend fun reportUnlockToServer(item: AchievementItem) {
    try {
        val context = AchievementManager.appContext
        // If appContext is null, the device id is skipped and every such report goes under the
        // same "anon_device" id.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: context?.let { DeviceIds.id(it) }
            ?: "anon_device"
        
        val response = RetrofitClient.api.unlockAchievement(
            UnlockRequest(
                userId = uid,
                gameId = item.gameId,
                achievementId = item.achievementId
            )
        )
        // Only the HTTP status is checked, and a missing body is logged as null fields.
        if (response.isSuccessful) {
            val body = response.body()
            Log.i("AchievementManager",
                "Server acknowledged trophy unlock: ${item.achievementId}, " +
                          "newlyUnlocked: ${body?.newlyUnlocked}, totalXp: ${body?.totalXp}")
        } else {
            Log.w("AchievementManager",
                "Server error recording trophy: HTTP ${response.code()} for ${item.achievementId}")
        }
    } catch (e: Exception) {
        // Network and parse errors end here, and the unlock is not sent again.
        Logs.error(e, "Could not sync trophy unlock to server: ", "AchievementManager")
    }
}
