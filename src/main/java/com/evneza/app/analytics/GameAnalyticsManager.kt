/*
 * Tracks play sessions per game title and keeps them in private SharedPreferences as JSON, with
 * the most recently started game also exposed as Compose state. onGameStarted stores the start
 * time in memory, saves the recent game and counts a session. onGameStopped takes that start time
 * back out, adds the elapsed seconds to the title's total and then calls refresh. refresh reloads
 * the recent game and clears it when its ROM file is absent. Every stats update reads the whole
 * title-keyed map, changes one entry and writes the whole map back.
 */
package com.evneza.app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object GameAnalyticsManager {

    private const val PREFS_NAME = "evneza_game_analytics"
    private const val KEY_RECENT_GAME = "recent_game_json"
    private const val KEY_ALL_STATS = "all_game_stats_json"
    private const val TAG = "GameAnalyticsManager"

    // RECENT GAME STATE
    val recentGame = mutableStateOf<RecentGameInfo?>(null)

    private val gson = Gson()
    /**
     * Start times live only in memory, keyed by title, so a stop after process death finds nothing
     * and records no play time.
     */
    private val sessionStartTimes = ConcurrentHashMap<String, Long>()

    fun init(context: Context) {
        refresh(context)
    }

    fun onGameStarted(
        context: Context,
        gameTitle: String,
        console: String,
        romPath: String = "",
        coverUrl: String? = null,
        autoSavePath: String? = null,
        gameId: String? = null
    ) {
        // Epoch milliseconds: formatRelativeTime and onGameStopped both treat timestamps as
        // milliseconds.
        val nowMillis = System.currentTimeMillis()

        // A second start for the same title before a stop overwrites the earlier start time.
        sessionStartTimes[gameTitle] = nowMillis

        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val recentJson = gson.toJson(
                RecentGameInfo(gameTitle, console, romPath, coverUrl, nowMillis, autoSavePath, gameId)
            )
            prefs.edit().putString(KEY_RECENT_GAME, recentJson).apply()

            // Set directly without the ROM existence check, so the next refresh can clear it, for
            // example when romPath is the default empty string.
            recentGame.value = RecentGameInfo(gameTitle, console, romPath, coverUrl, nowMillis, autoSavePath, gameId)

            val allStats = getAllStats(prefs)
            // The session is counted at start, so sessions that are never stopped still raise
            // sessionCount without adding play time.
            val currentStats = allStats.getOrPut(gameTitle) { GameStats(gameTitle, console) }
            currentStats.sessionCount++
            currentStats.lastPlayedTimestamp = nowMillis
            allStats[gameTitle] = currentStats

            saveAllStats(prefs, allStats)

        } catch (e: Exception) {
            Log.e(TAG, "Error saving game start: ${e.message}")
        }
    }

    fun onGameStopped(context: Context, gameTitle: String) {

        // Without a matching start this returns before touching storage, so a repeated stop is
        // ignored.
        val startTime = sessionStartTimes.remove(gameTitle) ?: return

        val now = System.currentTimeMillis()

        // Division truncates, so 90,500 ms becomes 90 s; the floor of zero keeps a backwards clock
        // change from lowering the total.
        val durationSeconds = ((now - startTime) / 1000L).coerceAtLeast(0L)

        try {
            val prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            val allStats = getAllStats(prefs)

            val currentStats =
                allStats.getOrPut(gameTitle) { GameStats(gameTitle) }

            currentStats.totalPlayTimeSeconds += durationSeconds
            currentStats.lastPlayedTimestamp = now

            allStats[gameTitle] = currentStats

            saveAllStats(prefs, allStats)

            // Reloads the recent game from storage and re-checks that its ROM still exists.
            refresh(context)

        } catch (e: Exception) {
            Log.e(TAG, "Error saving game stop: ${e.message}")
        }
    }

    fun refresh(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Load the recent game
            val recentJson = prefs.getString(KEY_RECENT_GAME, null)

            if (recentJson != null && !recentJson.isBlank()) {

                val recent = gson.fromJson(
                    recentJson,
                    RecentGameInfo::class.java
                )

                // SHOW ONLY IF THE ROM EXISTS
                if (File(recent.romPath).exists()) {
                    recentGame.value = recent
                } else {
                    recentGame.value = null
                }

            } else {
                recentGame.value = null
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing recent game: ${e.message}")
            // Malformed stored JSON also ends up here, so the recent game is cleared.
            recentGame.value = null
        }
    }

    // =========================
    // GETTERS
    // =========================

    fun getPlaytimeFormatted(context: Context, gameTitle: String): String {
        val seconds = getPlaytimeSeconds(context, gameTitle)
        return formatPlaytime(seconds)
    }

    fun getPlaytimeSeconds(context: Context, gameTitle: String): Long {
        return getStatsForGame(context, gameTitle).totalPlayTimeSeconds
    }

    fun getSessionCount(context: Context, gameTitle: String): Int {
        return getStatsForGame(context, gameTitle).sessionCount
    }

    fun formatPlaytime(seconds: Long): String {

        // Values of zero or below read "0m". Under a minute reads "< 1m", and 3,700 s reads "1h
        // 1m".
        if (seconds <= 0) return "0m"

        if (seconds < 60) return "< 1m"

        val hours = seconds / 3600

        val minutes = (seconds % 3600) / 60

        return when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            // Whole hours drop the minutes, so 7,200 s reads "2h".
            hours > 0 -> "${hours}h"
            else -> "${minutes}m"
        }
    }

    fun formatRelativeTime(timestamp: Long): String {

        // A non-positive timestamp means there is no play time to show.
        if (timestamp <= 0) return ""

        // A timestamp in the future gives a negative difference, which falls into "Just now".
        val diffMs = System.currentTimeMillis() - timestamp

        val minutes = diffMs / 60000
        val hours = diffMs / 3600000
        val days = diffMs / 86400000

        // Each branch uses truncated units: 30 hours gives days 1 and "Yesterday", and 20 days
        // gives "2w ago".
        return when {
            minutes < 1 -> "Just now"
            minutes < 60 -> "${minutes}m ago"
            hours < 24 -> "${hours}h ago"
            days == 1L -> "Yesterday"
            days < 7 -> "${days}d ago"
            else -> "${days / 7}w ago"
        }
    }

    // =========================
    // HELPERS
    // =========================

    private fun getAllStats(prefs: SharedPreferences): MutableMap<String, GameStats> {

        // A missing key yields an empty map, so the first save starts fresh.
        val json =
            prefs.getString(KEY_ALL_STATS, null)
                ?: return mutableMapOf()

        return try {

            val type =
                object : TypeToken<MutableMap<String, GameStats>>() {}.type

            // Unreadable JSON also yields an empty map, so the next save replaces whatever was
            // stored.
            gson.fromJson(json, type) ?: mutableMapOf()

        } catch (e: Exception) {

            mutableMapOf()
        }
    }

    private fun saveAllStats(
        prefs: SharedPreferences,
        stats: Map<String, GameStats>
    ) {

        // The whole map is serialised on every save, and apply writes it without blocking the
        // caller.
        val json = gson.toJson(stats)

        prefs.edit()
            .putString(KEY_ALL_STATS, json)
            .apply()
    }

    fun getStatsForGame(
        context: Context,
        gameTitle: String
    ): GameStats {

        val prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // An unknown title gets a zeroed GameStats that is returned but never stored.
        return getAllStats(prefs)[gameTitle] ?: GameStats(gameTitle)
    }

    fun getTimeAgo(timestamp: Long): String {
        return formatRelativeTime(timestamp)
    }
}
