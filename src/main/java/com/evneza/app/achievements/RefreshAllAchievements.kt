package com.evneza.app.achievements

import a0.Logs
import android.content.Context
import com.evneza.app.network.RetrofitClient
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import n6.DeviceIds

/**
 * Fully refreshes all trophies.
 *
 * Steps:
 *  1. Run the catalog sync on the Main thread.
 *  2. Read the local unlocked set and cached catalog from SharedPreferences and build
 *     the display list.
 *  3. Publish local live state (trophy count + XP).
 *  4. Fetch the global trophy catalog from the backend, cache it and merge with local
 *     unlocked state.
 *  5. Pull the user's unlocked trophies from the backend and merge unlock timestamps.
 *  6. Call [onComplete].
 *
 * [onComplete] is always called on the Main thread, even if the server is unreachable.
 */
suspend fun refreshAllAchievements(ctx: Context, onComplete: () -> Unit) {

    // ── sync catalog on the Main thread ──────────────────────────────
    withContext(Dispatchers.Main) {
        syncCatalogOnMain()
    }

    // ── read local unlocked state ────────────────────────────────────
    val prefs = ctx.getSharedPreferences("evneza_achievements_prefs", Context.MODE_PRIVATE)
    // The returned set must not be modified, so it is copied first.
    val localUnlockedIds: Set<String> = prefs.getStringSet("unlocked_ids", emptySet())?.toSet() ?: emptySet()
    val cachedAllStr = prefs.getString("cached_all_achievements", null)
    val cachedLocal: List<AchievementItem> = if (cachedAllStr.isNullOrEmpty()) {
        emptyList()
    } else {
        try {
            val typeToken = object : TypeToken<List<AchievementItem>>() {}.type
            AchievementManager.gson.fromJson<List<AchievementItem>>(cachedAllStr, typeToken) ?: emptyList()
        } catch (_: Exception) {
            // An unreadable cache is treated like no cache at all.
            emptyList()
        }
    }

    // Build display list using a Map to prevent duplicates
    val achievementsMap = mutableMapOf<String, AchievementItem>()
    for (item in AchievementManager.MASTER_CATALOG_ACHIEVEMENTS) {
        achievementsMap[item.achievementId] = item
    }
    for (item in cachedLocal) {
        achievementsMap[item.achievementId] = item
    }

    val displayList = achievementsMap.values.map { item ->
        val unlocked = item.achievementId in localUnlockedIds
        item.copy(
            isUnlocked = unlocked,
            unlockedAt = if (unlocked) prefs.getLong("unlocked_time_${item.achievementId}", System.currentTimeMillis()) else null
        )
    }

    // Example: two unlocked items worth 10 and 25 points give localPoints 35 and
    // localUnlockedCount 2.
    val localPoints = displayList.filter { it.isUnlocked }.sumOf { it.points }
    val localUnlockedCount = displayList.count { it.isUnlocked }

    // ── show local state on screen right away ────────────────────────
    withContext(Dispatchers.Main) {
        AchievementManager.publishLocalState(localUnlockedIds, displayList, localPoints, localUnlockedCount)
    }

    // ── fetch global catalog and merge ───────────────────────
    try {
        val response = RetrofitClient.api.getAllAchievements()
        if (response.isSuccessful && response.body()?.success == true) {
            val body = response.body()!!
            // An empty server list leaves both the cache and the list on screen as they are.
            if (body.achievements.isNotEmpty()) {
                // Cache the global catalog
                prefs.edit()
                    .putString("cached_all_achievements", AchievementManager.gson.toJson(body.achievements))
                    .apply()

                // Merge global achievements into our map
                for (srv in body.achievements) {
                    achievementsMap[srv.achievementId] = srv
                }

                val newDisplayList = achievementsMap.values.map { item ->
                    val unlocked = item.achievementId in localUnlockedIds
                    item.copy(
                        isUnlocked = unlocked,
                        unlockedAt = if (unlocked) prefs.getLong("unlocked_time_${item.achievementId}", System.currentTimeMillis()) else null
                    )
                }

                withContext(Dispatchers.Main) {
                    AchievementManager.showGlobalAchievements(newDisplayList)
                }
            }
        }
    } catch (e: Exception) {
        Logs.error(e, "Offline or server unreachable for global achievements: ", "AchievementManager")
    }

    // ── fetch unlocked trophies from backend ──────────────────
    try {
        // A signed-in user's Firebase UID wins over the device id. If both are null, the !! throws
        // and the catch below skips the whole server pull.
        val uid = (FirebaseAuth.getInstance().currentUser?.uid
            ?: DeviceIds.id(ctx))!!

        // A blank id skips the user fetch.
        if (uid.isNotBlank()) {
            val userResponse = RetrofitClient.api.getUserAchievements(uid)
            if (userResponse.isSuccessful && userResponse.body()?.success == true) {
                val serverAchievements = userResponse.body()!!.achievements

                if (serverAchievements.isNotEmpty()) {
                    // Local and server unlocks are merged as a union, so an id is never removed
                    // here, only added.
                    val editMutable = localUnlockedIds.toMutableSet()
                    val editor = prefs.edit()

                    for (srv in serverAchievements) {
                        editMutable.add(srv.achievementId)
                        // A server item without unlockedAt keeps whatever time was stored locally
                        // before.
                        if (srv.unlockedAt != null) {
                            editor.putLong("unlocked_time_${srv.achievementId}", srv.unlockedAt!!)
                        }
                    }
                    // apply() updates the in-memory prefs at once, so the getLong reads below
                    // already see the new times.
                    editor.putStringSet("unlocked_ids", editMutable).apply()

                    // Unlock flags here come from editMutable, so ids the server just reported
                    // count as unlocked in this list.
                    val catalogAfterSync = AchievementManager.allCatalogAchievementsState
                    val finalDisplayList = catalogAfterSync.map { item ->
                        val unlocked = item.achievementId in editMutable
                        item.copy(
                            isUnlocked = unlocked,
                            unlockedAt = if (unlocked) prefs.getLong("unlocked_time_${item.achievementId}", System.currentTimeMillis()) else null
                        )
                    }

                    withContext(Dispatchers.Main) {
                        AchievementManager.showUserState(editMutable, finalDisplayList)
                    }
                }
            }
        }
    } catch (e: Exception) {
        Logs.error(e, "Could not sync user achievements from server: ", "AchievementManager")
    }

    // ── done ─────────────────────────────────────────────────────────
    withContext(Dispatchers.Main) {
        onComplete()
    }
}
