/*
 * Runs a background ticker that, during the first ten minutes of a game session, captures one
 * frame per missing minute slot and uploads it as a multipart JPEG. startSession first stops any
 * earlier session and asks the backend, through fetchStatus, which of slots 1 to 10 are still
 * missing. It then polls every ten seconds and maps elapsed session time to a minute slot. A
 * captured frame goes through uploadSnapshotMultipart, and only a successful upload removes its
 * slot from missingMinutes. The public fields hold the current session's state, and stopSession
 * cancels the ticker and resets all of them.
 */
package com.evneza.app.emulator

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.evneza.app.network.EvnezaDns
import com.evneza.app.network.RetrofitClient
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.k_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import l8.f_2
import n6.x_2
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object SnapshotManager {
    private const val TAG = "SnapshotManager"

    /**
     * Dispatchers.IO suits the blocking OkHttp calls made from the ticker. With SupervisorJob, one
     * session's job failing does not cancel the scope, so later startSession calls can still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()

    /**
     * Built lazily on the first request, with the EvnezaDns resolver and 30-second connect, read
     * and write timeouts; the status fallback and the upload share it.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(EvnezaDns)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Handle to the running ticker coroutine, which stopSession cancels; it is null when no
     * session runs.
     */
    private var tickerJob: Job? = null
    var activeGameId: String? = null
    var activeGameTitle: String? = null
    var activeConsole: String? = null
    /**
     * Holds a SystemClock.elapsedRealtime value, which keeps counting during deep sleep;
     * stopSession resets it to 0.
     */
    var sessionStartTimestamp: Long = 0L

    // Minutes still missing (must upload for these)
    var missingMinutes: MutableSet<Int> = mutableSetOf()
    /**
     * Set from the status response or once the last missing slot is uploaded; stopSession sets it
     * back to false.
     */
    var isComplete: Boolean = false

    /**
     * Starts a snapshot capture ticker session for a specified game.
     *
     * @param gameId The game ID.
     * @param gameTitle The display name of the game.
     * @param console The platform/console key.
     * @param captureFrame A suspend lambda that returns a clean native frame bitmap.
     */
    fun startSession(
        gameId: String,
        gameTitle: String,
        console: String,
        captureFrame: suspend () -> Bitmap?
    ) {
        // Cancels any previous ticker and clears its state, so tickerJob only ever refers to the
        // newest session's job.
        stopSession()

        activeGameId = gameId
        activeGameTitle = gameTitle
        activeConsole = console
        // Gives the fields values while the status fetch runs; the clock is restarted after the
        // fetch.
        sessionStartTimestamp = SystemClock.elapsedRealtime()

        tickerJob = scope.launch {
            try {
                // Check slot status
                val status = fetchStatus(gameId)
                // A session stopped or replaced during the fetch leaves the shared state to the
                // new one.
                ensureActive()
                // A null status means neither the Retrofit call nor the direct request produced a
                // usable response.
                if (status != null) {
                    isComplete = status.isComplete
                    if (isComplete) {
                        Log.i(TAG, "Game '$gameTitle' ($gameId) is complete (10/10 slots captured). Quota locked worldwide.")
                        return@launch
                    }
                    missingMinutes.clear()
                    missingMinutes.addAll(status.missingMinutes)
                    if (missingMinutes.isEmpty()) {
                        Log.i(TAG, "No missing slots for $gameId. Nothing to capture.")
                        isComplete = true
                        return@launch
                    }
                } else {
                    // Status check failed, treat all slots as missing.
                    missingMinutes.clear()
                    missingMinutes.addAll(1..10)
                }

                Log.i(TAG, "Snapshot session started for '$gameTitle' ($gameId). Missing slots: $missingMinutes")
                // Restarting the clock here keeps the time spent on the status fetch from counting
                // toward minute 1.
                sessionStartTimestamp = SystemClock.elapsedRealtime()

                // Slots uploaded by this run, checked alongside missingMinutes before each attempt
                // so a minute is not uploaded twice.
                val capturedMinutesSession = mutableSetOf<Int>()
                // Starts at 0, and elapsedRealtime counts from boot, so the first eligible tick is
                // never throttled.
                var lastAttemptTimestamp = 0L

                while (isActive) {
                    delay(10_000) // Check ticker mark every 10 seconds of runtime

                    val currentSessionMillis = SystemClock.elapsedRealtime() - sessionStartTimestamp
                    // Integer division gives the slot. For example, 125,000 ms elapsed yields
                    // minute 2. The first 59,999 ms are minute 0 and never capture, and minute 10
                    // lasts until 659,999 ms.
                    val currentMinute = (currentSessionMillis / 60_000L).toInt()

                    // We target 1-indexed minutes: 1->10
                    if (currentMinute in 1..10 && missingMinutes.contains(currentMinute) && !capturedMinutesSession.contains(currentMinute)) {
                        val nowAttempt = SystemClock.elapsedRealtime()
                        // Rate-limit attempts: Only allow an attempt every 15 seconds (safety regardless of upload outcome)
                        val elapsedSinceLastAttempt = nowAttempt - lastAttemptTimestamp
                        // With ten-second ticks, retries land on every other tick. For example, an
                        // attempt at about 62 s blocks the tick at 72 s (10 s < 15 s) and allows
                        // the one at 82 s.
                        if (elapsedSinceLastAttempt < 15_000L) {
                            Log.d(TAG, "Throttling capture/upload attempt for minute $currentMinute (elapsed since last attempt: ${elapsedSinceLastAttempt}ms < 15s)")
                            continue
                        }

                        Log.i(TAG, "Slot hit for minute $currentMinute of '$gameTitle'. Capturing clean native frame...")

                        // A capture that throws is treated like a null frame, so the slot stays
                        // eligible on a later tick.
                        val nativeFrame: Bitmap? = try {
                            captureFrame()
                        } catch (e: Exception) {
                            Log.w(TAG, "captureFrame failed: ${e.message}")
                            null
                        }

                        // Update attempt timestamp after a capture frame attempt.
                        lastAttemptTimestamp = nowAttempt

                        // A recycled bitmap cannot be compressed, so it is handled as a failed
                        // capture.
                        if (nativeFrame != null && !nativeFrame.isRecycled) {
                            // Post-process the frame for the console; fall back to the raw frame on failure.
                            val snapshotToUpload = try {
                                f_2.y(nativeFrame, console)
                            } catch (e: Exception) {
                                nativeFrame
                            }

                            // Runs in this coroutine, so the ticker waits for the upload, up to
                            // the client timeouts, before its next delay.
                            val uploadOk = uploadSnapshotMultipart(gameId, gameTitle, console, currentMinute, snapshotToUpload)
                            if (uploadOk) {
                                capturedMinutesSession.add(currentMinute)
                                missingMinutes.remove(currentMinute)
                                Log.i(TAG, "Successfully uploaded snapshot for minute $currentMinute of '$gameTitle'. Remaining missing slots: $missingMinutes")

                                if (missingMinutes.isEmpty()) {
                                    Log.i(TAG, "All missing snapshot slots captured for '$gameTitle'! Stopping ticker.")
                                    isComplete = true
                                    // Cancels this same job and resets the shared fields; the
                                    // break then ends the loop at once instead of waiting for
                                    // cancellation at the next delay.
                                    stopSession()
                                    break
                                }
                            } else {
                                Log.w(TAG, "Snapshot upload failed for minute $currentMinute of '$gameTitle'. Remaining eligible for retry in next ticker tick (>15s).")
                            }
                        } else {
                            Log.w(TAG, "captureFrame returned null or recycled bitmap for minute $currentMinute of '$gameTitle'. Retrying on next eligible ticker tick.")
                        }
                    } else if (currentMinute > 10) {
                        // Reached from minute 11 (660,000 ms), which ends the ticker even if slots
                        // are still missing.
                        Log.i(TAG, "Session exceeded 10 minutes ($currentMinute min). Stopping snapshot ticker.")
                        break
                    }
                }
            } catch (e: CancellationException) {
                // Normal cancellation
            } catch (e: Exception) {
                // Any other exception ends the loop; missingMinutes and the other fields keep
                // their last values until the next stopSession.
                Log.e(TAG, "Snapshot session error: ${e.message}", e)
            }
        }
    }

    /**
     * Called from outside and from within the ticker itself. cancel only marks the job, so its
     * coroutine stops at its next suspension point or isActive check.
     */
    fun stopSession() {
        tickerJob?.cancel()
        tickerJob = null
        activeGameId = null
        activeGameTitle = null
        activeConsole = null
        missingMinutes.clear()
        isComplete = false
        sessionStartTimestamp = 0L
    }

    /**
     * Returns the slot status from Retrofit, or from a direct OkHttp GET when the Retrofit call
     * throws; null means neither produced a status.
     */
    private suspend fun fetchStatus(gameId: String): SnapshotStatusResponse? {
        // Try Retrofit first
        try {
            // Any exception from the Retrofit call but cancellation falls through to the direct
            // OkHttp request below.
            return RetrofitClient.api.getSnapshotStatus(gameId)
        } catch (e: CancellationException) {
            // Rethrowing keeps a stopped session from falling through to the fallback request.
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Retrofit getSnapshotStatus for $gameId error: ${e.message}. Trying direct call...")
        }

        // Direct call fallback
        return try {
            val request = Request.Builder()
                .url("https://backend.example/api/snapshots/status/$gameId")
                .get()
                .build()
            // execute blocks the calling thread; the ticker calls this from the scope's
            // Dispatchers.IO context.
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                // A non-2xx response or an empty body yields null, which startSession treats as
                // all ten slots missing.
                if (!body.isNullOrBlank()) {
                    // Gson maps the JSON body onto SnapshotStatusResponse; if parsing throws, the
                    // outer catch returns null.
                    val statusRes = gson.fromJson(body, SnapshotStatusResponse::class.java)
                    response.close()
                    return statusRes
                }
            }
            response.close()
            null
        } catch (e: Exception) {
            Log.e(TAG, "Direct status fetch error for $gameId: ${e.message}")
            null
        }
    }

    /**
     * Returns true only for a 2xx HTTP response. Any exception during compression or the request
     * returns false, and the caller then retries the slot on a later tick.
     */
    private suspend fun uploadSnapshotMultipart(
        gameId: String,
        gameTitle: String,
        console: String,
        minuteSlot: Int,
        bitmap: Bitmap
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            ByteArrayOutputStream().use { baos ->
                // Compress to JPEG at 85% quality
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                // The whole JPEG is buffered in memory before the request is built; `use` closes
                // the stream afterwards.
                val imageBytes = baos.toByteArray()

                // Falls back to "anon_device" when k_2.v_3 is null; the same value goes into both
                // the form part and the X-Device-Id header.
                val deviceId = k_2.v_3?.let { x_2.b(it) } ?: "anon_device"
                val deviceModel = x_2.c()

                val mediaType = "image/jpeg".toMediaTypeOrNull()
                val requestImageBody = imageBytes.toRequestBody(mediaType)

                val multipartBuilder = MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart("gameId", gameId)
                    addFormDataPart("gameTitle", gameTitle)
                    addFormDataPart("console", console)
                    addFormDataPart("minute", minuteSlot.toString())
                    addFormDataPart("deviceId", deviceId)
                    addFormDataPart("deviceModel", deviceModel)
                    addFormDataPart("image", "snapshot_${gameId}_min${minuteSlot}.jpg", requestImageBody)
                    // The same image body is sent a second time, under the part name "file", with
                    // the same file name.
                    addFormDataPart("file", "snapshot_${gameId}_min${minuteSlot}.jpg", requestImageBody)
                }

                val requestBody = multipartBuilder.build()

                val request = Request.Builder()
                    .url("https://backend.example/api/snapshots/upload")
                    .addHeader("X-Device-Id", deviceId)
                    .addHeader("X-Device-Model", deviceModel)
                    .post(requestBody)
                    .build()

                val response = httpClient.newCall(request).execute()
                // isSuccessful is true only for status codes 200 to 299.
                val success = response.isSuccessful
                Log.i(TAG, "Snapshot upload for '$gameTitle' min $minuteSlot: code=${response.code}, success=$success")
                response.close()
                success
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to upload snapshot for min $minuteSlot: ${e.message}")
            false
        }
    }
}
