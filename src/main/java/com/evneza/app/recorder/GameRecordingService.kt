/*
 * Records the device screen to an MP4 in the public Movies/Evneza folder from a foreground service
 * that is driven by start and stop intents. An ACTION_START intent carries the screen-capture
 * consent result. startRecordingInternal then enters the foreground, works out the video size,
 * configures and prepares a MediaRecorder, and mirrors the screen into the recorder's surface
 * through a virtual display created from the MediaProjection. Recording state is shared through
 * GameRecordingManager's values (recording flag, elapsed seconds, title and saved path), which a
 * once-per-second runnable updates and the notification reads. A stop can come from ACTION_STOP,
 * the notification's Stop action or the projection ending; it finalises the file, releases
 * everything through cleanup, scans the file into MediaStore and stops the service.
 */
package com.evneza.app.recorder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.compose.ui.platform.x1_2
import androidx.core.content.ContextCompat

import com.evneza.app.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import u2.y_2

class GameRecordingService : Service() {

    companion object {
        private const val TAG = "GameRecordingService"
        const val CHANNEL_ID = "evneza_game_recorder_channel"
        /**
         * On the pre-Q path this id is passed to startForeground, and updateNotification posts
         * under the same id, so each timer tick replaces the ongoing notification instead of
         * adding a new one.
         */
        const val NOTIFICATION_ID = 9559

        const val ACTION_START = "com.evneza.app.recorder.ACTION_START"
        const val ACTION_STOP = "com.evneza.app.recorder.ACTION_STOP"
        
        /**
         * The result code is read with a default of 0, so a missing extra looks the same as a
         * cancelled consent.
         */
        const val EXTRA_RESULT_CODE = "extra_result_code"
        const val EXTRA_RESULT_DATA = "extra_result_data"
        const val EXTRA_GAME_TITLE = "extra_game_title"
        const val EXTRA_CONSOLE = "extra_console"
    }

    /**
     * These three are non-null only while a recording is being set up or running; cleanup releases
     * each one and sets it back to null.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaRecorder: MediaRecorder? = null
    
    private var currentOutputFile: File? = null
    /**
     * Wall-clock time taken right after recorder.start(); the ticker subtracts it to get the
     * elapsed seconds.
     */
    private var startTimeMs: Long = 0L
    
    /**
     * Runs the duration ticker and receives the projection and virtual display callbacks, so
     * stopRecordingInternal triggered by onStop runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onDestroy() {
        // The ticker is removed before cleanup so no tick can run against a released recorder.
        mainHandler.removeCallbacks(durationRunnable)
        cleanup()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent starts nothing, and START_NOT_STICKY keeps the system from recreating the
        // service on its own.
        if (intent == null) return START_NOT_STICKY

        val action = intent.action
        if (action == ACTION_START) {
            val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
            val resultData = intent.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
            val gameTitle = intent.getStringExtra(EXTRA_GAME_TITLE) ?: "Game"
            val console = intent.getStringExtra(EXTRA_CONSOLE) ?: "RETRO"

            // RESULT_CANCELED is 0, so a cancelled consent and a missing extra both end the
            // service without recording.
            if (resultCode != 0 && resultData != null) {
                startRecordingInternal(resultCode, resultData, gameTitle, console)
            } else {
                Log.e(TAG, "Missing resultCode or resultData for recording")
                stopSelf()
            }
        } else if (action == ACTION_STOP) {
            stopRecordingInternal()
        }

        return START_NOT_STICKY
    }

    /**
     * The runnable schedules itself again only while isRecording is true, so setting the flag to
     * false ends the chain. Integer division truncates: 61,500 ms elapsed shows as 61 seconds.
     */
    private val durationRunnable = object : Runnable {
        override fun run() {
            val isRecording = GameRecordingManager.isRecording.value
            if (isRecording) {
                val diffMs = System.currentTimeMillis() - startTimeMs
                val seconds = (diffMs / 1000).toInt()
                GameRecordingManager.recordingDurationSeconds.value = seconds
                updateNotification()
                
                // Keep updating the timer every second
                mainHandler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Runs setup in a fixed order: foreground first, then recorder preparation, then projection
     * and virtual display, then start. Any exception lands in the outer catch, which releases
     * whatever was created.
     */
    private fun startRecordingInternal(
        resultCode: Int,
        resultData: Intent,
        gameTitle: String,
        console: String
    ) {
        try {
            // Move to foreground service first
            val initialNotification = buildNotification("Starting recording for $gameTitle...")
            // Foreground state is entered before getMediaProjection below, because newer
            // releases refuse projection to a service that is not yet in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14(34)+
                x1_2.o(this, initialNotification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10-13
                x1_2.o(this, initialNotification)
            } else {
                startForeground(NOTIFICATION_ID, initialNotification)
            }

            // Resolve output video parameters
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            // Real metrics give the full physical size, including areas covered by system bars, so
            // the capture covers the whole screen.
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(metrics)

            var width = metrics.widthPixels
            var height = metrics.heightPixels
            val dpi = metrics.densityDpi

            // Standardize resolution (enforce landscape layout & cap width at 1920 px)
            if (height > width) {
                val tmp = width
                width = height
                height = tmp
            }
            // A 1080x2400 portrait screen becomes 2400x1080 after the swap, then 1920/2400 = 0.8
            // scales the height to 864, giving 1920x864. The dpi value stays unchanged.
            if (width > 1920) {
                val ratio = 1920f / width
                width = 1920
                height = (height * ratio).toInt()
            }
            
            // Ensure sizes are divisible by 2 for proper video encoding
            width = (width / 2) * 2
            // Halving and doubling with integers rounds down to an even number, for example 887
            // becomes 886.
            height = (height / 2) * 2

            // Create output file in Movies/Evneza
            val dirs = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Evneza")
            if (!dirs.exists()) {
                dirs.mkdirs()
            }

            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val dateStr = dateFormat.format(Date())
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore, so "Super Mario 64!" becomes "Super_Mario_64_".
            val safeTitle = Pattern.compile("[^a-zA-Z0-9_-]").matcher(gameTitle).replaceAll("_")
            val fileName = "Evneza_${safeTitle}_${dateStr}.mp4"
            val outFile = File(dirs, fileName)
            // Stored before the recorder exists so that stopRecordingInternal can find the file
            // even if setup stops part way.
            currentOutputFile = outFile

            // Initialize and configure MediaRecorder (with microphone fallback)
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // Stored at once, so the outer catch's cleanup releases it if a setter or prepare()
            // throws, and a null projection below still lets stopRecordingInternal release it.
            mediaRecorder = recorder

            // Try to configure audio capture separately (safely)
            var audioCapabilityEnabled = false
            // Audio is added only with the RECORD_AUDIO permission; if setting the MIC source
            // throws, the clip is recorded as video only.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                try {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    audioCapabilityEnabled = true
                } catch (e: Exception) {
                    Log.w(TAG, "Audio source MIC not available: ${e.message}")
                }
            }

            // MediaRecorder expects sources before the output format and encoders after it, which
            // is why these calls come in this order.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            // The audio encoder is set only when an audio source was accepted.
            if (audioCapabilityEnabled) {
                try {
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setAudioEncodingBitRate(128000)
                    recorder.setAudioSamplingRate(44100)
                } catch (e: Exception) {
                    Log.w(TAG, "Audio encoder config failed: ${e.message}")
                }
            }

            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(width, height)
            recorder.setVideoFrameRate(60)
            recorder.setVideoEncodingBitRate(8_000_000) // 8 Mbps
            recorder.setOutputFile(outFile.absolutePath)

            // Do prepare with fallback retry if parameters fail
            try {
                recorder.prepare()
            } catch (e: Exception) {
                Log.w(TAG, "Initial prepare failed (${e.message}), trying fallback video settings")
                // reset() returns the recorder to its initial state, which wipes every earlier
                // setting, so the whole configuration is repeated below.
                recorder.reset()
                
                // Reconfigure from scratch with a lower frame rate and bitrate
                audioCapabilityEnabled = false
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                        audioCapabilityEnabled = true
                    } catch (ex: Exception) {}
                }
                
                recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                if (audioCapabilityEnabled) {
                    try {
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    } catch (ex: Exception) {}
                }
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                recorder.setVideoSize(width, height)
                // The retry lowers the frame rate to 30 and the bitrate to 6 Mbps but keeps the
                // same size and output file; if this prepare also throws, the outer catch handles
                // it.
                recorder.setVideoFrameRate(30)
                recorder.setVideoEncodingBitRate(6_000_000) // Fallback 6 Mbps
                recorder.setOutputFile(outFile.absolutePath)
                recorder.prepare()
            }

            // Initialize media projection
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = mgr.getMediaProjection(resultCode, resultData)
            // At this point mediaRecorder is set, so the guard in stopRecordingInternal lets it
            // release the prepared recorder.
            if (projection == null) {
                Log.e(TAG, "Failed to obtain MediaProjection token from system")
                stopRecordingInternal()
                return
            }

            // Stop recording when the projection session ends
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.i(TAG, "MediaProjection session stopped by system")
                    stopRecordingInternal()
                }
            }, mainHandler)
            // Stored after the callback is registered so that cleanup can stop this projection
            // later.
            mediaProjection = projection

            // Create virtual display onto the MediaRecorder surface
            virtualDisplay = projection.createVirtualDisplay(
                "EvnezaRecorderDisplay",
                width,
                height,
                dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.surface,
                null,
                mainHandler
            )

            // Start recording
            recorder.start()
            // Timing starts only after start() returns, so the clock does not count the time spent
            // on setup.
            startTimeMs = System.currentTimeMillis()
            GameRecordingManager.isRecording.value = true
            // The remaining manager values are reset so observers do not show a previous session's
            // state.
            GameRecordingManager.isConsoleRemoteHidden.value = false
            GameRecordingManager.recordingDurationSeconds.value = 0
            GameRecordingManager.recordingGameTitle.value = gameTitle
            
            // Start duration ticker
            mainHandler.post(durationRunnable)
            // The first notification shows 00:00 because the duration was just set to 0.
            updateNotification()

            Toast.makeText(this, "🔴 Screen Recording Started", Toast.LENGTH_SHORT).show()
            Log.i(TAG, "Recording started -> ${outFile.absolutePath} (${width} x ${height} @ 60FPS)")

        } catch (e: Exception) {
            // isRecording is set only after a successful start, so on this path observers never
            // see a recording in progress.
            Log.e(TAG, "Failed to start recording: ${e.message}", e)
            Toast.makeText(this, "Failed to start recording: ${e.message}", Toast.LENGTH_LONG).show()
            cleanup()
            stopSelf()
        }
    }

    private fun stopRecordingInternal() {
        // Nothing is left to stop here. This happens on a repeated stop, or when cleanup's
        // mediaProjection.stop() fires onStop after the recorder has already been set to null, so
        // that second call only stops the service.
        if (!GameRecordingManager.isRecording.value && mediaRecorder == null) {
            stopSelf()
            return
        }

        // The ticker is cancelled and the flags cleared before the recorder stops, so no further
        // tick updates the notification.
        mainHandler.removeCallbacks(durationRunnable)
        GameRecordingManager.isRecording.value = false
        GameRecordingManager.isConsoleRemoteHidden.value = false

        val finalFile = currentOutputFile

        try {
            // stop() finalises the MP4 file; it has to run before cleanup resets and releases the
            // recorder.
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            // stop() can throw when almost nothing was recorded, e.g. for a very short clip
            Log.w(TAG, "MediaRecorder stop note (possibly very short clip): ${e.message}")
        }

        cleanup()

        // Scan into MediaStore
        if (finalFile != null && finalFile.exists() && finalFile.length() > 0) {
            // Only a file that exists and is not empty is scanned and published; after an empty or
            // failed clip, savedVideoPath keeps its previous value.
            MediaScannerConnection.scanFile(
                applicationContext,
                arrayOf(finalFile.absolutePath),
                arrayOf("video/mp4")
            ) { path, uri ->
                Log.i(TAG, "Scanned video into MediaStore: $path -> $uri")
            }

            // Save the final absolute saved path in manager
            GameRecordingManager.savedVideoPath.value = finalFile.absolutePath
            
            // Notify success
            Toast.makeText(this, "🎥 Saved: ${finalFile.name} in Movies/Evneza", Toast.LENGTH_LONG).show()
        }

        // STOP_FOREGROUND_REMOVE takes the recording notification away along with the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Releases in the order recorder, virtual display, projection. Each release sits in its own
     * try so a failure does not skip the rest, and each field is set to null either way, so
     * calling this again does nothing.
     */
    private fun cleanup() {
        try {
            mediaRecorder?.reset()
            // The reset and release calls share one try, so if reset() throws, release() is
            // skipped for that recorder.
            mediaRecorder?.release()
        } catch (e: Exception) {}
        mediaRecorder = null

        try {
            virtualDisplay?.release()
        } catch (e: Exception) {}
        virtualDisplay = null

        try {
            mediaProjection?.stop()
        } catch (e: Exception) {}
        mediaProjection = null
    }

    private fun updateNotification() {
        val elapsed = GameRecordingManager.recordingDurationSeconds.value
        val mins = elapsed / 60
        val secs = elapsed % 60
        // Elapsed time is shown as minutes and seconds, for example 125 seconds shows as 02:05.
        val timeStr = String.format(Locale.US, "%02d:%02d", mins, secs)
        val title = "🔴 $timeStr • ${GameRecordingManager.recordingGameTitle.value}"
        
        val notification = buildNotification(title)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(title: String): Notification {
        val stopIntent = Intent(this, GameRecordingService::class.java).apply {
            this.action = ACTION_STOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild.
        // Tapping it sends ACTION_STOP back to onStartCommand. FLAG_IMMUTABLE is needed because
        // Android 12 and later require every PendingIntent to state its mutability.
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = y_2(this, CHANNEL_ID).apply {
            e("🔴 Recording Game Mode")
            d(title)
            x.icon = R.mipmap.ic_launcher
            f(Notification.FLAG_ONGOING_EVENT, true)
            a(android.R.drawable.ic_media_pause, "Stop Recording", stopPendingIntent)
            j = -1 // low priority
        }
        return builder.b()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0, so older versions skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            com.evneza.app.downloader.b_2.l()
            val channel = com.evneza.app.downloader.b_2.z()
            com.evneza.app.downloader.b_2.D(channel)
            com.evneza.app.downloader.b_2.m(channel)
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }
}
