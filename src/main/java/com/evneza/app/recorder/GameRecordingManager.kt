/*
 * Holds app-wide gameplay recording state in Compose state holders, so readers recompose when
 * values change, and drives two recording paths: an in-process frame recorder writing an MP4 under
 * Movies/Evneza, and a foreground service started with screen-capture permission results.
 * startPureGameRecording builds a file name, starts GameFrameRecorder and, only on success, sets
 * the state and launches a one-second ticker on the main thread. stopPureGameRecording clears the
 * flag, cancels the ticker and publishes the saved path when the recorder calls back.
 * stopRecording routes the stop to whichever path is active.
 */
package com.evneza.app.recorder

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A global manager to coordinate screen recording states across the whole app.
 */
object GameRecordingManager {
    private const val TAG = "GameRecordingManager"
    /**
     * Only the frame-recorder path changes this flag; the service path started by startRecording
     * never sets it here.
     */
    val isRecording = mutableStateOf(false)
    /**
     * Reset to 0 at each successful start and left at its last value after stop, so the final
     * duration stays readable.
     */
    val recordingDurationSeconds = mutableIntStateOf(0) // Duration in seconds
    val isConsoleRemoteHidden = mutableStateOf(false)
    val recordingGameTitle = mutableStateOf("")
    /**
     * Set only from the stop callback and not cleared when a new recording starts.
     */
    val savedVideoPath = mutableStateOf<String?>(null)

    private var tickerJob: Job? = null
    /**
     * Main-dispatcher scope that is never cancelled, so ticker and toast coroutines run on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Starts recording only the game screen to an MP4 file in Movies/Evneza.
     * On-screen buttons are not part of the video.
     */
    fun startPureGameRecording(
        context: Context,
        gameTitle: String,
        console: String,
        width: Int = 960,
        height: Int = 720,
        fps: Int = 60
    ): Boolean {
        // A second start while active returns false without touching the running recording or its
        // state.
        if (isRecording.value) {
            Log.w(TAG, "Recording is already active")
            return false
        }

        try {
            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            val appDir = File(publicDir, "Evneza")
            if (!appDir.exists()) {
                appDir.mkdirs()
            }

            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // Each character outside letters, digits, underscore and hyphen becomes an underscore
            // before the cut to 30 characters, e.g. "Super Mario: World" becomes
            // "Super_Mario__World".
            val cleanTitle = gameTitle
                .replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
                .take(30)
            // Lowercasing first lets the filter drop spaces and symbols, then the result is
            // uppercased, e.g. "Game Boy" gives "gameboy" and then "GAMEBOY".
            val cleanConsole = console.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").uppercase(Locale.ROOT)
            
            val finalFileName = "Evneza_${cleanConsole}_${cleanTitle}_$timestamp.mp4"
            val outputFile = File(appDir, finalFileName)

            // Start the frame recorder
            val started = GameFrameRecorder.start(outputFile, width, height, fps)
            // State changes only after the recorder reports success, so a failed start leaves the
            // previous values as they were.
            if (started) {
                isRecording.value = true
                isConsoleRemoteHidden.value = false
                recordingDurationSeconds.intValue = 0
                recordingGameTitle.value = gameTitle

                // Start timer
                tickerJob?.cancel()
                // The loop re-checks isRecording after each one-second delay, and stop also
                // cancels the job, so counting ends promptly.
                tickerJob = scope.launch {
                    while (isRecording.value) {
                        delay(1000)
                        recordingDurationSeconds.intValue++
                    }
                }

                Toast.makeText(context, "🔴 Recording gameplay (pure game screen only, no buttons in video)", Toast.LENGTH_SHORT).show()
                Log.i(TAG, "Pure gameplay recording started: ${outputFile.absolutePath}")
            } else {
                Toast.makeText(context, "Failed to start gameplay recording", Toast.LENGTH_SHORT).show()
            }
            return started
        } catch (e: Exception) {
            Log.e(TAG, "Error starting gameplay recording: ${e.message}", e)
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * Starts the screen recording service with the given permission data.
     */
    fun startRecording(
        context: Context,
        resultCode: Int,
        resultData: Intent,
        gameTitle: String,
        console: String
    ) {
        val serviceIntent = Intent(context, GameRecordingService::class.java).apply {
            action = GameRecordingService.ACTION_START
            putExtra(GameRecordingService.EXTRA_RESULT_CODE, resultCode)
            putExtra(GameRecordingService.EXTRA_RESULT_DATA, resultData)
            putExtra(GameRecordingService.EXTRA_GAME_TITLE, gameTitle)
            putExtra(GameRecordingService.EXTRA_CONSOLE, console)
        }

        // From Android O, a service started while the app may be in the background must be started
        // as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    /**
     * Stops the pure gameplay recording.
     */
    fun stopPureGameRecording(context: Context, onComplete: ((File) -> Unit)? = null) {
        // Repeated stops return early; clearing the flag first also ends the ticker loop's
        // condition.
        if (!isRecording.value) return
        isRecording.value = false
        tickerJob?.cancel()
        tickerJob = null

        // Stop the frame recorder; the callback receives the saved file
        GameFrameRecorder.stop(context) { file ->
            savedVideoPath.value = file.absolutePath
            // Hopping onto the main scope makes the Toast and onComplete run on the UI thread
            // wherever the recorder invokes its callback.
            scope.launch {
                Toast.makeText(context, "🎥 Gameplay saved to Movies/Evneza: ${file.name}", Toast.LENGTH_LONG).show()
                onComplete?.invoke(file)
            }
        }
    }

    /**
     * Stops the active recording, either the frame recorder or the background recording service.
     */
    fun stopRecording(context: Context) {
        // The choice follows GameFrameRecorder's own state rather than isRecording; if the
        // recorder is not active, a stop action is sent to the service.
        if (GameFrameRecorder.isRecordingActive()) {
            stopPureGameRecording(context)
        } else {
            val serviceIntent = Intent(context, GameRecordingService::class.java).apply {
                action = GameRecordingService.ACTION_STOP
            }
            context.startService(serviceIntent)
        }
    }

    /**
     * Toggles whether the console remote is hidden.
     */
    fun toggleConsoleRemoteVisibility() {
        isConsoleRemoteHidden.value = !isConsoleRemoteHidden.value
    }

    /**
     * Formats the duration elapsed in MM:SS format.
     */
    val formattedDuration: String
        get() {
            // Integer division and remainder split the counter, e.g. 125 seconds gives 2 and 5,
            // formatted as "02:05".
            val min = recordingDurationSeconds.intValue / 60
            val sec = recordingDurationSeconds.intValue % 60
            return String.format(Locale.US, "%02d:%02d", min, sec)
        }
}
