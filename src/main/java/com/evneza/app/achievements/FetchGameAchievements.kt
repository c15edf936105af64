/*
 * Fetches one game's achievements from the backend, caches them in preferences, and publishes a
 * copy marked with local unlock state to the shared active list. A failed response, null body,
 * false success flag or empty list leaves the cache and active list unchanged. Exceptions are
 * logged and swallowed, so callers never see an error.
 */
package com.evneza.app.achievements

import android.content.SharedPreferences
import android.util.Log

import com.evneza.app.network.RetrofitClient

internal suspend fun fetchGameAchievements(
    gameId: String,
    prefs: SharedPreferences
) {
    try {
        val api = RetrofitClient.api
        val response = api.getAchievementsForGame(gameId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null && body.success && body.achievements.isNotEmpty()) {
                Log.i("AchievementManager", "Fetched ${body.achievements.size} achievements from server for $gameId")
                // The cache stores the server list before the merge, so it holds no local unlock
                // data.
                prefs.edit().putString("cached_achievements_$gameId", AchievementManager.gson.toJson(body.achievements)).apply()
                val unlocked = prefs.getStringSet("unlocked_ids", emptySet()) ?: emptySet()
                val merged = body.achievements.map { ach ->
                    val isUnlocked = unlocked.contains(ach.achievementId)
                    // Uses the stored unlock time when there is one; otherwise unlockedAt falls
                    // back to the current time.
                    ach.copy(
                        isUnlocked = isUnlocked,
                        unlockedAt = if (isUnlocked) prefs.getLong("unlocked_time_${ach.achievementId}", System.currentTimeMillis()) else null
                    )
                }
                // The clear and addAll run together on the main thread through the handler, not on
                // the coroutine's thread.
                AchievementManager.mainHandler.post {
                    AchievementManager.activeAchievements.clear()
                    AchievementManager.activeAchievements.addAll(merged)
                }
            }
        }
    } catch (e: Exception) {
        Log.w("AchievementManager", "Offline or backend unreachable for achievements ($gameId): ${e.message}")
    }
}
