/*
 * Tracks this device's presence with a backend and exposes live player counts as Compose state. A
 * device ID is created once, stored in shared preferences and cached in memory. getDeviceId
 * (called by startHeartbeat) must run before setCurrentGame or clearCurrentGame, which skip their
 * network calls while that cache is empty. The heartbeat loop and the one-off calls run on an IO
 * scope and copy each response into the state holders on the main dispatcher. The current-game
 * fields are shared between callers and the loop, which reads them fresh on each pass.
 */
package com.evneza.app.network

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import com.evneza.app.models.PresenceHeartbeatPayload
import com.evneza.app.models.PresenceLeavePayload
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PresenceManager {
    private const val TAG = "PresenceManager"
    private const val PREFS_NAME = "evneza_presence_prefs"
    private const val KEY_DEVICE_ID = "device_presence_id"
    
    /**
     * In-memory copy of the stored ID, set only by getDeviceId and read by setCurrentGame and
     * clearCurrentGame to decide whether to send anything.
     */
    private var cachedDeviceId: String? = null
    
    /**
     * Starts at 1 rather than 0 until the first response replaces it.
     */
    val onlineCount = mutableIntStateOf(1)
    val playingTotal = mutableIntStateOf(0)
    val currentGamePlayingCount = mutableIntStateOf(0)
    
    val gbaPlaying = mutableIntStateOf(0)
    val snesPlaying = mutableIntStateOf(0)
    val nesPlaying = mutableIntStateOf(0)
    val jarPlaying = mutableIntStateOf(0)
    val ps2Playing = mutableIntStateOf(0)
    
    /**
     * Starts at the local clock time and is then overwritten with the server's timestamp from each
     * response.
     */
    val lastUpdatedTime = mutableLongStateOf(System.currentTimeMillis())
    
    /**
     * Volatile because these are written from caller threads and read inside IO coroutines.
     */
    @Volatile
    var currentGameId: String? = null
    @Volatile
    var currentGameTitle: String? = null
    @Volatile
    var currentConsole: String? = null
    
    /**
     * SupervisorJob keeps one failed child from cancelling the heartbeat or the other launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    /**
     * Guards against a second loop; nothing in this object resets it, so once started the loop
     * keeps running while the process lives.
     */
    private val isStarted = AtomicBoolean(false)

    /**
     * Returns the cached ID when present; otherwise it reads preferences and, on a missing or
     * empty value, generates a random UUID and saves it with apply, so later launches reuse the
     * same ID.
     */
    fun getDeviceId(context: Context): String {
        cachedDeviceId?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        cachedDeviceId = id
        return id
    }

    fun startHeartbeat(context: Context) {
        val deviceId = getDeviceId(context)
        // compareAndSet lets only the first caller launch the loop; later calls only warm the ID
        // cache above.
        if (isStarted.compareAndSet(false, true)) {
            heartbeatJob?.cancel()
            heartbeatJob = scope.launch {
                // Each pass sends the current game, with null fields when idle, then waits 20
                // seconds, so a failed request is retried on the next pass; e.g. a failure at 0 s
                // is followed by another attempt about 20 s later.
                while (isActive) {
                    try {
                        val payload = PresenceHeartbeatPayload(
                            deviceId = deviceId,
                            gameId = currentGameId,
                            gameTitle = currentGameTitle,
                            console = currentConsole
                        )
                        val response = RetrofitClient.api.submitPresenceHeartbeat(payload)
                        // State holders are written on the main dispatcher so Compose observes the
                        // changes there.
                        withContext(Dispatchers.Main) {
                            onlineCount.intValue = response.onlineCount
                            playingTotal.intValue = response.playingTotal
                            currentGamePlayingCount.intValue = response.gamePlayingCount
                            
                            gbaPlaying.intValue = response.consoleStats.gba
                            snesPlaying.intValue = response.consoleStats.snes
                            nesPlaying.intValue = response.consoleStats.nes
                            jarPlaying.intValue = response.consoleStats.jar
                            ps2Playing.intValue = response.consoleStats.ps2
                            
                            lastUpdatedTime.longValue = response.timestamp
                        }
                    } catch (e: Exception) {
                        // Any exception, including network errors, is only logged and the loop
                        // continues.
                        Log.d(TAG, "Heartbeat sync: ${e.message}")
                    }
                    delay(20_000L)
                }
            }
        }
    }

    fun setCurrentGame(gameId: String?, title: String?, console: String?) {
        this.currentGameId = gameId
        this.currentGameTitle = title
        this.currentConsole = console
        
        // Without a cached ID the fields are still updated but no request is sent; once the loop
        // is running, its next pass carries the new fields.
        val devId = cachedDeviceId ?: return
        scope.launch {
            try {
                // Reads the shared fields rather than the parameters, so a later call made before
                // this coroutine runs may be what gets sent.
                val payload = PresenceHeartbeatPayload(
                    deviceId = devId,
                    gameId = currentGameId,
                    gameTitle = currentGameTitle,
                    console = currentConsole
                )
                val response = RetrofitClient.api.submitPresenceHeartbeat(payload)
                withContext(Dispatchers.Main) {
                    onlineCount.intValue = response.onlineCount
                    playingTotal.intValue = response.playingTotal
                    currentGamePlayingCount.intValue = response.gamePlayingCount
                    
                    gbaPlaying.intValue = response.consoleStats.gba
                    snesPlaying.intValue = response.consoleStats.snes
                    nesPlaying.intValue = response.consoleStats.nes
                    jarPlaying.intValue = response.consoleStats.jar
                    ps2Playing.intValue = response.consoleStats.ps2
                    
                    lastUpdatedTime.longValue = response.timestamp
                }
            } catch (e: Exception) {
                // Failures are ignored; the next heartbeat will sync again.
            }
        }
    }

    fun clearCurrentGame() {
        this.currentGameId = null
        this.currentGameTitle = null
        this.currentConsole = null
        
        // Same guard as above; the leave call sends the device ID with a true flag and updates no
        // state.
        val devId = cachedDeviceId ?: return
        scope.launch {
            try {
                RetrofitClient.api.submitPresenceLeave(PresenceLeavePayload(devId, true))
            } catch (e: Exception) {
                // Failures are ignored.
            }
        }
    }

    fun refreshStatsNow() {
        scope.launch {
            try {
                // Prefers the game ID and falls back to the title; when both are null, null is
                // passed to the stats request.
                val searchParam = currentGameId ?: currentGameTitle
                val response = RetrofitClient.api.getPresenceStats(searchParam)
                withContext(Dispatchers.Main) {
                    onlineCount.intValue = response.onlineCount
                    playingTotal.intValue = response.playingTotal
                    currentGamePlayingCount.intValue = response.gamePlayingCount
                    
                    gbaPlaying.intValue = response.consoleStats.gba
                    snesPlaying.intValue = response.consoleStats.snes
                    nesPlaying.intValue = response.consoleStats.nes
                    jarPlaying.intValue = response.consoleStats.jar
                    ps2Playing.intValue = response.consoleStats.ps2
                    
                    lastUpdatedTime.longValue = response.timestamp
                }
            } catch (e: Exception) {
                // Failures are ignored; stats stay at their last values.
            }
        }
    }

    suspend fun getGamePresenceCount(gameIdentifier: String): Int {
        // A blank identifier such as "  " returns 0 without a request, and any failure also yields
        // 0, so callers cannot tell an error from zero players.
        if (gameIdentifier.isBlank()) return 0
        return try {
            val response = RetrofitClient.api.getGamePresence(gameIdentifier)
            response.playingCount
        } catch (e: Exception) {
            0
        }
    }
}
