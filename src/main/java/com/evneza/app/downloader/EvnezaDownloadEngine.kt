/*
 * Downloads game files over HTTP into Downloads/Evneza/<console>/, with pause, resume and cancel,
 * keeping partial data in a .part file and reporting through notifications, toasts, a tracker and
 * an in-app broadcast. startOrResumeDownload records a DownloadTask and launches executeDownload
 * on a shared IO scope; that method picks a resume strategy from the response code and hands the
 * body to streamAndProcess, which writes the .part, updates progress and renames it to the final
 * name on success. pauseDownload and cancelDownload set the task's status first and then cancel
 * the stored Call and Job, so the streaming loop and the catch block read that status to choose
 * between saving a paused record, deleting the .part, or reporting an error. Tasks live in a
 * concurrent map under a canonical key and a safe-name key, and paused or failed tasks are
 * persisted as JSON in shared preferences and restored by init while their .part file is still on
 * disk.
 */
package com.evneza.app.downloader

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.evneza.app.MainActivity
import com.evneza.app.R
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.network.EvnezaDns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Process-wide singleton, so the task map, the active calls and jobs, and the HTTP client are
 * shared by every caller and by the notification action receiver.
 */
object EvnezaDownloadEngine {
    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the scope, so the other
     * downloads keep running; Dispatchers.IO suits the blocking reads and writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Toasts are posted through this handler because downloads run on IO threads and toasts must
     * be shown from the main looper.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    
    // Map of console/fileName -> DownloadTask
    private val tasks = ConcurrentHashMap<String, DownloadTask>()

    // Active calls and coroutines for cancellation/pausing
    internal val activeCalls = ConcurrentHashMap<String, Call>()
    /**
     * Both maps are keyed by the canonical key and entries are removed in executeDownload's
     * finally block and again by pauseDownload and cancelDownload, so a missing entry just means
     * nothing is running for that key.
     */
    internal val activeJobs = ConcurrentHashMap<String, Job>()

    // OkHttpClient configured with custom DNS
    internal val httpClient by lazy {
        // Built on first use and reused by every request. Names resolve through EvnezaDns,
        // redirects (including HTTP to HTTPS) are followed, and a failed connection is retried by
        // OkHttp before an exception reaches executeDownload.
        OkHttpClient.Builder()
            .dns(EvnezaDns)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
            .build()
    }

    /**
     * Sent within the app when a download ends, done or failed, with its id in
     * DownloadManager.EXTRA_DOWNLOAD_ID; the task's status tells which.
     */
    const val ACTION_DOWNLOAD_COMPLETE = "com.evneza.app.ACTION_DOWNLOAD_COMPLETE"

    /**
     * All four notification kinds post to this one channel, created in createNotificationChannel.
     */
    private const val NOTIF_CHANNEL_ID = "evneza_download_channel"
    private const val NOTIF_CHANNEL_NAME = "Evneza Game Downloads"
    private const val TAG = "EvnezaDownloadEngine"

    /**
     * Guards init so its work runs once per process even though init is called on every
     * startOrResumeDownload.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * compareAndSet lets exactly one caller through; any later or concurrent call returns at once,
     * so restored tasks are loaded once and are not overwritten by a second load.
     */
    fun init(context: Context) {
        if (!isInitialized.compareAndSet(false, true)) return
        // The channel is made before restoring, since later calls post notifications to it.
        createNotificationChannel(context)
        loadPausedTasks(context)
        Log.d(TAG, "EvnezaDownloadEngine initialized, restored ${tasks.size} task(s)")
    }

    /**
     * Notification channels exist only from Android O; on older versions nothing is created and
     * the builders' channel id has no effect.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIF_CHANNEL_ID,
                NOTIF_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Low importance keeps progress updates from making sound; the badge setting lets
                // the launcher icon show a dot.
                description = "Shows progress of active game file downloads"
                setShowBadge(true)
            }
            // A null manager is skipped quietly rather than failing init.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Returns the download id the caller uses to follow this download: the running task's id, the
     * id of a finished file on disk, or the id of a newly launched attempt. Tasks are looked up
     * with the loose matching of findTask, but stored under the canonical key built from the given
     * names.
     */
    fun startOrResumeDownload(
        context: Context,
        url: String,
        fileName: String,
        console: String
    ): Long {
        // Ensures the channel exists and earlier paused tasks are loaded before looking up an
        // existing task.
        init(context)

        // Example: "Game%20One.zip" becomes "Game One.zip" here, "Game_One.zip" as the safe name,
        // and the key for console " PS1 " is "ps1/Game One.zip".
        val cleanedFileName = cleanFileName(fileName)
        val (safeConsole, safeFileName) = getSafeNames(console, fileName)
        val taskKey = getCanonicalKey(console, fileName)
        
        // Check if task already exists
        var task = findTask(console, fileName)
        // Only a running download short-circuits. Paused, errored, idle or completed tasks fall
        // through, and a completed one returns below if its file is still on disk.
        if (task != null && task.status == DownloadStatus.DOWNLOADING) {
            // Returning the running task's id avoids a second coroutine writing to the same .part
            // file.
            Log.d(TAG, "Task $taskKey is already DOWNLOADING (id: ${task.downloadId})")
            return task.downloadId
        }
        
        // Setup storage paths
        val rootDownloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Evneza")
        // Files land in Downloads/Evneza/<safeConsole>/<safeFileName>, with the partial data
        // beside it as <safeFileName>.part; loadPausedTasks and cancelDownload rebuild the same
        // paths.
        val destConsoleDir = File(rootDownloadsDir, safeConsole)
        if (!destConsoleDir.exists()) {
            destConsoleDir.mkdirs()
        }
        val targetFile = File(destConsoleDir, safeFileName)
        val partFile = File(destConsoleDir, "$safeFileName.part")
        
        // Check if actual file is already fully downloaded
        if (targetFile.exists() && targetFile.length() > 0) {
            // Any non-empty file with the target name counts as finished; its size is not checked
            // against the server, and no request is made.
            Log.d(TAG, "File already exists on disk: ${targetFile.absolutePath}")
            // An existing task is reused so its id stays the same; otherwise a new completed
            // record gets the current time as its id and the file's length as both counts.
            val existingTask = task ?: DownloadTask(
                downloadId = System.currentTimeMillis(),
                url = url,
                console = console,
                fileName = cleanedFileName,
                safeConsole = safeConsole,
                safeFileName = safeFileName,
                status = DownloadStatus.COMPLETED,
                bytesDownloaded = targetFile.length(),
                totalBytes = targetFile.length(),
                progressPercent = 100
            )
            // Also covers a reused task that was paused or errored: the file on disk wins over its
            // old status.
            existingTask.status = DownloadStatus.COMPLETED
            tasks[taskKey] = existingTask
            // The file is complete, so any saved paused record for it is dropped and will not be
            // restored next start.
            removePausedRecord(context, console, cleanedFileName)
            GameDownloadTracker.markDownloadFinished(existingTask.downloadId, targetFile.toURI().toString())
            return existingTask.downloadId
        }
        
        // Setup or resume download
        val downloadId = task?.downloadId ?: System.currentTimeMillis()
        // The .part length is the resume point shown to the user; executeDownload reads it again
        // before sending its Range header.
        val startBytes = if (partFile.exists()) partFile.length() else 0L
        // Only a reused task can supply a total; a brand-new one starts at 0, shown as unknown
        // until the response arrives.
        val knownTotal = task?.totalBytes ?: 0L
        // Example: 2,500,000 bytes on disk of a known 10,000,000 gives 25; an unknown total gives
        // 0.
        val initialProgress = if (knownTotal > 0) {
            ((startBytes * 100) / knownTotal).toInt().coerceIn(0, 99)
        } else 0

        // A fresh DownloadTask replaces any earlier object for this file, keeping its id and known
        // total, so later status changes happen on this instance only.
        task = DownloadTask(
            downloadId = downloadId,
            url = url,
            console = console,
            fileName = cleanedFileName,
            safeConsole = safeConsole,
            safeFileName = safeFileName,
            status = DownloadStatus.DOWNLOADING,
            bytesDownloaded = startBytes,
            totalBytes = knownTotal,
            progressPercent = initialProgress
        )
        
        // Stored under both the canonical key and the safe-name key so lookups by either form find
        // the same instance.
        tasks[taskKey] = task
        tasks["$safeConsole/$safeFileName"] = task
        
        // Register in tracker
        GameDownloadTracker.registerDownload(downloadId, console, cleanedFileName)
        // Publishes the starting point with speed 0 before any bytes arrive.
        GameDownloadTracker.updateProgress(console, cleanedFileName, initialProgress, startBytes, knownTotal, 0L)
        
        // Start execution in background coroutine
        val job = scope.launch {
            // The application context is passed so the coroutine does not hold on to an activity
            // that may be destroyed while the download runs.
            executeDownload(context.applicationContext, task, url, partFile, targetFile)
        }
        // Stored under the canonical key so pauseDownload and cancelDownload can cancel it;
        // executeDownload removes it when it ends.
        activeJobs[taskKey] = job
        
        // The id is returned right away; the transfer continues in the background.
        return downloadId
    }

    /**
     * Runs one attempt: sends the request, chooses how to write based on the response code, and
     * turns any exception into either a quiet pause or cancel or a reported error. It returns
     * normally in every case except cancellation of its own coroutine.
     */
    internal suspend fun executeDownload(
        context: Context,
        task: DownloadTask,
        url: String,
        partFile: File,
        targetFile: File
    ): Unit = withContext(Dispatchers.IO) {
        // Same key form used when the job was stored, so the finally block removes the right
        // entries.
        val taskKey = getCanonicalKey(task.console, task.fileName)
        try {
            // Read again from disk because the file may have changed since the task was built.
            val startByte = if (partFile.exists()) partFile.length() else 0L
            // Every request sends a browser-style User-Agent and Accept; a Referer is added only
            // for URLs containing the host names checked below.
            val requestBuilder = Request.Builder().url(url)
            
            // Set Android Chrome-like User-Agent header
            requestBuilder.header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36")
            
            // Add Referer headers for known ROM hosts
            val lowerUrl = url.lowercase()
            // Matching is by substring of the lowercased URL, so the host name anywhere in the URL
            // selects the Referer.
            if (lowerUrl.contains("archive.org")) {
                requestBuilder.header("Referer", "https://archive.org/")
            } else if (lowerUrl.contains("romsfun.com") || lowerUrl.contains("roms-download.com")) {
                requestBuilder.header("Referer", "https://romsfun.com/")
            }
            requestBuilder.header("Accept", "*/*")
            requestBuilder.header("Connection", "keep-alive")
            
            // Add Range request header if resuming (startByte > 0)
            if (startByte > 0L) {
                // An open-ended range asks for everything from startByte to the end; example:
                // 1,048,576 bytes on disk sends "bytes=1048576-".
                requestBuilder.header("Range", "bytes=$startByte-")
                Log.d(TAG, "Requesting Range bytes=$startByte- for ${task.fileName}")
            }
            
            val request = requestBuilder.build()
            // The call is registered before execute so that a pause or cancel can abort a
            // connection that is still being set up.
            val call = httpClient.newCall(request)
            activeCalls[taskKey] = call
            
            // Blocks on the IO thread until headers arrive; a cancelled call makes this throw,
            // which the catch below sorts by task status.
            val response = call.execute()
            val responseCode = response.code
            // A missing body is treated like any other failure and goes to the error path.
            val responseBody = response.body ?: throw IOException("Empty response body from $url")

            // ── Response code branches ───────────────────────────────────────────
            // 200 = server ignores Range, sends full file from byte 0
            // 206 = server honours Range, sends only the requested slice
            // 416 = Range Not Satisfiable (corrupt .part) — purge & restart clean
            val resumeOffset: Long  // bytes already on disk that we are appending after
            // These are assigned in the 200 and 206 branches only; the 416 branch returns and the
            // else branch throws before they are needed.
            val serverIsResuming: Boolean
            val effectiveTotal: Long  // total size used for progress, -1 if unknown

            when (responseCode) {
                // A 200 means the body starts at byte 0, whether or not a Range was sent.
                HttpURLConnection.HTTP_OK -> {
                    // ── Case 1: Server does NOT support Range, or we are starting fresh ──
                    // If we had a partial .part file but the server sent 200 (ignoring our Range),
                    // we must delete the .part file and start writing from byte 0 to avoid duplication.
                    if (startByte > 0L && partFile.exists()) {
                        // Appending a full body after old partial bytes would corrupt the file, so
                        // the stale .part goes; the non-append stream opened below would truncate
                        // it as well.
                        try { partFile.delete() } catch (_: Exception) {}
                    }
                    serverIsResuming = false
                    resumeOffset = 0L
                    val contentLength = responseBody.contentLength()
                    // -1 marks an unknown size, which makes progress 0 and the notification bar
                    // indeterminate.
                    effectiveTotal = if (contentLength > 0L) contentLength else -1L
                    Log.d(TAG, "HTTP 200 OK: starting download from byte 0, total=$effectiveTotal")
                }

                HttpURLConnection.HTTP_PARTIAL -> {
                    // ── Case 2: Server supports Range ────────────────────────────────
                    serverIsResuming = true
                    // With 206 the body holds only the bytes after startByte, so counting resumes
                    // there and the .part is opened in append mode.
                    resumeOffset = startByte
                    val contentLength = responseBody.contentLength()
                    // Extract total file size from Content-Range header: "bytes 150-9999/10000"
                    val rangeTotal = parseTotalFromContentRange(response.header("Content-Range"))
                    // Fallbacks in order: the total after the slash in Content-Range, then bytes
                    // on disk plus the body length, then the task's earlier total, then startByte.
                    // Example: no Content-Range, a body of 7,500 bytes and 2,500 on disk gives
                    // 10,000.
                    effectiveTotal = when {
                        rangeTotal > 0L -> rangeTotal
                        contentLength > 0L -> startByte + contentLength
                        task.totalBytes > 0L -> task.totalBytes
                        else -> startByte
                    }
                    Log.d(TAG, "HTTP 206 Partial Content: range resumed from $startByte, total=$effectiveTotal")
                }

                // 416 means the requested start lies at or past the end of the resource, so the
                // .part cannot be resumed and is discarded.
                416 -> {
                    // ── Case 3: Range Not Satisfiable — corrupt .part or already complete ──
                    responseBody.close()
                    // The first response is closed before the second request so its connection is
                    // released.
                    response.close()
                    Log.w(TAG, "HTTP 416 Range Not Satisfiable, purging .part and restarting from 0")
                    if (partFile.exists()) {
                        try { partFile.delete() } catch (_: Exception) {}
                    }
                    // Retry immediately with no Range header
                    val retryRequest = Request.Builder()
                        .url(url)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36")
                        .header("Accept", "*/*")
                        .build()
                    // The new call replaces the old entry so a pause or cancel during the retry
                    // aborts the retry.
                    val retryCall = httpClient.newCall(retryRequest)
                    activeCalls[taskKey] = retryCall
                    val retryResponse = retryCall.execute()
                    val retryBody = retryResponse.body ?: throw IOException("Empty body on retry")
                    // Any non-2xx status on the retry fails the download with that status in the
                    // message.
                    if (!retryResponse.isSuccessful) {
                        retryBody.close()
                        retryResponse.close()
                        throw IOException("HTTP ${retryResponse.code} on retry")
                    }
                    // Opened in truncate mode because the retry starts from byte 0; the body is
                    // closed if the file cannot be opened.
                    val retryStream = try { FileOutputStream(partFile, false) } catch (e: Exception) { retryBody.close(); throw e }
                    val retryLength = retryBody.contentLength()
                    val retryTotal = if (retryLength > 0L) retryLength else -1L
                    // The retry streams from offset 0 with its own content length as total, or -1
                    // when unknown.
                    streamAndProcess(context, task, retryBody, retryStream,
                        partFile, targetFile, 0L, retryTotal)
                    // Returns from withContext so the shared 200/206 streaming below does not run
                    // a second time.
                    return@withContext
                }

                else -> {
                    // Every other status, such as 404 or 500, is closed and raised as an
                    // IOException, which the catch reports as an error while leaving the .part on
                    // disk.
                    responseBody.close()
                    response.close()
                    throw IOException("HTTP $responseCode ${response.message}")
                }
            }

            // Stream body for 200 or 206 paths
            // A .part that cannot be opened fails the download, and its body is closed first.
            val outputStream = try { FileOutputStream(partFile, serverIsResuming) } catch (e: Exception) { responseBody.close(); throw e }
            // serverIsResuming opens the .part in append mode for 206 and in truncate mode for
            // 200.
            streamAndProcess(context, task, responseBody, outputStream, partFile, targetFile,
                resumeOffset, effectiveTotal)

        } catch (e: Exception) {
            // pauseDownload and cancelDownload set the status before cancelling the call, so the
            // exception from an aborted read lands here and is not reported as a failure. A pause
            // keeps its record and offers Resume, as when the read loop sees it.
            if (e is CancellationException || task.status == DownloadStatus.PAUSED || task.status == DownloadStatus.IDLE) {
                // Cancelled or paused intentionally
                Log.d(TAG, "Download cleanly cancelled/paused for ${task.fileName}")
                // Only a pause saves a record and shows Resume; a cancel (IDLE) leaves cleanup to
                // cancelDownload or the post-loop branch.
                if (task.status == DownloadStatus.PAUSED) {
                    savePausedTask(context, task)
                    notifyPaused(context, task)
                }
            } else {
                // Any other failure, including a failed rename after streaming, lands here while
                // the status is still DOWNLOADING.
                Log.e(TAG, "Download failed for ${task.console}/${task.fileName}: ${e.message}", e)
                // Status ERROR keeps the task out of getActiveOrPausedTasks, and the message is
                // shown in the error notification.
                task.status = DownloadStatus.ERROR
                task.speedBytesPerSec = 0L
                task.errorMessage = e.message ?: "Download connection interrupted"
                
                // Save error state to prefs
                savePausedTask(context, task)
                
                GameDownloadTracker.markDownloadError(task.console, task.fileName, task.errorMessage)
                notifyError(context, task)
                // The in-app broadcast is sent on failure too; receivers read the task's status to
                // tell which.
                broadcastEnded(context, task)
                
                // Toasts need the main thread, so this is posted through mainHandler.
                mainHandler.post {
                    Toast.makeText(context, "Download failed: ${e.localizedMessage ?: "Network error"}. Tap Resume to retry.", Toast.LENGTH_SHORT).show()
                }
            }
        } finally {
            // Removing both entries on every exit keeps pause and cancel from acting on a finished
            // call or job.
            activeCalls.remove(taskKey)
            activeJobs.remove(taskKey)
        }
    }

    /**
     * Copies the body into the .part in 64 KB reads, publishing progress at most every 100 ms and
     * a notification at most every second, then either finalises the file or handles a pause or
     * cancel. Caller passes an already opened stream; this method closes it along with the body.
     */
    internal suspend fun streamAndProcess(
        context: Context,
        task: DownloadTask,
        responseBody: ResponseBody,
        outputStream: FileOutputStream,
        partFile: File,
        targetFile: File,
        startBytes: Long,
        totalSize: Long
    ): Unit = coroutineScope {
        // The task's counters are reset to this attempt's offset and total before any bytes are
        // read.
        task.totalBytes = totalSize
        task.bytesDownloaded = startBytes
        task.status = DownloadStatus.DOWNLOADING

        val inputStream = responseBody.byteStream()
        val buffer = ByteArray(64 * 1024) // 64 KB buffer
        // Counts the whole file position, not just this response, so with 206 it starts at the
        // resume offset.
        var bytesWritten = startBytes
        // Both timers start now, so the first progress update waits at least 100 ms.
        var lastUpdateTime = SystemClock.elapsedRealtime()
        var lastNotifyTime = SystemClock.elapsedRealtime()
        
        // Speed monitoring markers
        var speedTrackerTime = SystemClock.elapsedRealtime()
        // Bytes read since speedTrackerTime; the speed is this count divided by the time since
        // that marker.
        var speedTrackerBytes = 0L

        try {
            // Stops at end of stream or when the coroutine is cancelled; a pause that cancels the
            // call usually ends the loop with an exception from read instead.
            while (isActive) {
                // Blocking read of up to 64 KB; a cancelled call makes it throw, the finally below
                // closes the streams, and executeDownload's catch sees the PAUSED or IDLE status.
                val read = inputStream.read(buffer)
                if (read == -1) break // EOF reached

                outputStream.write(buffer, 0, read)
                bytesWritten += read
                speedTrackerBytes += read

                val currentTime = SystemClock.elapsedRealtime()
                
                // Update progress and speed at most every 100ms
                if (currentTime - lastUpdateTime >= 100L) {
                    // Measured from the start of the speed window, which can span several 100 ms
                    // updates.
                    val deltaTimeMs = currentTime - speedTrackerTime
                    
                    // Speed measured over a window of about 500ms
                    val speedBytesPerSec = if (deltaTimeMs > 0) {
                        (speedTrackerBytes * 1000 / deltaTimeMs)
                    } else 0L
                    
                    // Progress percent cap at 99% until physically complete
                    // Capped at 99 so only the completion path shows 100. 9,990 of 10,000 bytes
                    // gives 99. An unknown total (-1) gives 0.
                    val percent = if (totalSize > 0) {
                        ((bytesWritten * 100) / totalSize).toInt().coerceIn(0, 99)
                    } else 0
                    
                    // The task's fields are what notifications and getters read; they change only
                    // at this throttled pace.
                    task.bytesDownloaded = bytesWritten
                    task.totalBytes = totalSize
                    task.speedBytesPerSec = speedBytesPerSec
                    task.progressPercent = percent
                    
                    // Update centralized stats tracker
                    GameDownloadTracker.updateProgress(task.console, task.fileName, percent, bytesWritten, totalSize, speedBytesPerSec)
                    
                    // Reset speed tracker marker once 500ms have passed
                    if (deltaTimeMs >= 500L) {
                        // After at least 500 ms the window restarts, so speed reflects recent
                        // throughput rather than the average since the start.
                        speedTrackerBytes = 0L
                        speedTrackerTime = currentTime
                    }
                    
                    // Persistent progress notification update max 1 time per second
                    if (currentTime - lastNotifyTime >= 1000L) {
                        // The notification uses the values just written to the task.
                        notifyProgress(context, task)
                        lastNotifyTime = currentTime
                    }
                    
                    lastUpdateTime = currentTime
                }
            }
            
            // Flushed before closing so all written bytes are on disk before the length checks and
            // the rename.
            outputStream.flush()
        } finally {
            // Each close is guarded on its own so one failure does not keep the others from
            // closing.
            try { outputStream.close() } catch (_: Exception) {}
            try { inputStream.close() } catch (_: Exception) {}
            try { responseBody.close() } catch (_: Exception) {}
        }

        // A cancelled coroutine or a task set to PAUSED or IDLE means the bytes read so far are
        // not a complete file, so no rename happens.
        if (!isActive || task.status == DownloadStatus.PAUSED || task.status == DownloadStatus.IDLE) {
            // Pause keeps the .part, saves its record for restart, and replaces the progress
            // notification with one offering Resume.
            if (task.status == DownloadStatus.PAUSED) {
                task.speedBytesPerSec = 0L
                savePausedTask(context, task)
                notifyPaused(context, task)
                GameDownloadTracker.markDownloadPaused(task.console, task.fileName)
                Log.d(TAG, "Download paused for ${task.console}/${task.fileName}, kept ${partFile.length()} bytes")
            } else {
                // Cancel drops the saved record, the notification and the .part, so a later start
                // begins from zero.
                task.speedBytesPerSec = 0L
                removePausedRecord(context, task.console, task.fileName)
                dismissNotification(context, task.downloadId)
                if (partFile.exists()) {
                    try { partFile.delete() }
                    catch (_: Exception) {}
                }
                GameDownloadTracker.markDownloadCancelled(task.console, task.fileName)
                Log.d(TAG, "Download cancelled for ${task.console}/${task.fileName}")
            }
        } else {
            // Success! Transfer part file to target file name
            if (targetFile.exists()) {
                // An existing final file is deleted first so the rename can take its name.
                try { targetFile.delete() } catch (_: Exception) {}
            }
            // renameTo can fail, for example across storage volumes; the fallback copies with
            // overwrite and then deletes the .part.
            if (!partFile.renameTo(targetFile)) {
                try {
                    partFile.copyTo(targetFile, true)
                    partFile.delete()
                } catch (e: Exception) {
                    // With no final file the download fails; the .part stays for a resume.
                    Log.e(TAG, "Failed to rename .part file to final file", e)
                    // Removes a partly copied final file so startOrResumeDownload does not take it
                    // for a finished download.
                    targetFile.delete()
                    throw e
                }
            }
            
            // Register the finished file with MediaScanner
            MediaScannerConnection.scanFile(
                context.applicationContext,
                arrayOf(targetFile.absolutePath),
                null
            ) { path, uri ->
                Log.d(TAG, "MediaScanner registered file: $path -> $uri")
            }

            // 100 is set only here, after the final file exists, matching the 99 cap used while
            // streaming.
            task.status = DownloadStatus.COMPLETED
            task.progressPercent = 100
            // Counts come from the final file on disk, not from the loop counter.
            task.bytesDownloaded = targetFile.length()
            task.totalBytes = targetFile.length()
            task.speedBytesPerSec = 0L
            
            // Completion clears the saved record so the task is not restored as paused next start.
            removePausedRecord(context, task.console, task.fileName)
            GameDownloadTracker.markDownloadFinished(task.downloadId, targetFile.toURI().toString())
            notifyCompleted(context, task)
            broadcastEnded(context, task)

            // Posted to the main thread because this runs on an IO thread.
            mainHandler.post {
                Toast.makeText(context, "${task.fileName} downloaded successfully! Ready to play.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private fun broadcastEnded(context: Context, task: DownloadTask) {
        context.sendBroadcast(Intent(ACTION_DOWNLOAD_COMPLETE).setPackage(context.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.downloadId))
    }

    /**
     * Does nothing if no task matches. The status is set before cancelling so the streaming loop
     * and executeDownload's catch both read PAUSED and keep the .part; the record itself is saved
     * by them, not here.
     */
    fun pauseDownload(console: String, fileName: String) {
        val task = findTask(console, fileName) ?: return
        val taskKey = getCanonicalKey(task.console, task.fileName)
        Log.d(TAG, "Pausing download for $taskKey (id: ${task.downloadId})")

        task.status = DownloadStatus.PAUSED
        task.speedBytesPerSec = 0L

        // Cancelling the call aborts a blocked read or connect; cancelling the job ends the loop
        // at its next isActive check.
        activeCalls[taskKey]?.cancel()
        activeJobs[taskKey]?.cancel()
        activeCalls.remove(taskKey)
        activeJobs.remove(taskKey)

        // The tracker is told at once, without waiting for the coroutine to wind down.
        GameDownloadTracker.markDownloadPaused(task.console, task.fileName)
    }

    /**
     * Works even when no task is found, since the .part path, tracker and prefs cleanup are
     * derived from the given names.
     */
    fun cancelDownload(console: String, fileName: String) {
        val task = findTask(console, fileName)
        // The task's own names are used for the key when a task is found, since findTask may have
        // matched it under a different console or file name spelling.
        val taskKey = if (task != null) getCanonicalKey(task.console, task.fileName) else getCanonicalKey(console, fileName)
        Log.d(TAG, "Cancelling download for $taskKey")
        
        task?.let {
            // IDLE tells the streaming code this was a cancel, so it deletes rather than saves.
            it.status = DownloadStatus.IDLE
            it.speedBytesPerSec = 0L
        }
        
        activeCalls[taskKey]?.cancel()
        activeJobs[taskKey]?.cancel()
        activeCalls.remove(taskKey)
        activeJobs.remove(taskKey)

        // The .part path comes from the names passed in, which may differ from the task's stored
        // safe names when findTask matched loosely.
        val (safeConsole, safeFileName) = getSafeNames(console, fileName)
        val rootDownloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Evneza")
        val destConsoleDir = File(rootDownloadsDir, safeConsole)
        val partFile = File(destConsoleDir, "$safeFileName.part")
        
        // Deleted here as well as in the streaming code, so a paused download with no running job
        // also loses its .part.
        if (partFile.exists()) {
            try { partFile.delete() }
            catch (_: Exception) {}
        }

        // Both key forms are removed so no lookup finds the cancelled task.
        tasks.remove(taskKey)
        tasks.remove("$safeConsole/$safeFileName")
        
        // The prefs record and notification are cleared only when a context is available from
        // EvnezaConfig (set as the app starts).
        EvnezaConfig.appContext?.let { c ->
            removePausedRecord(c, console, fileName)
            if (task != null) {
                dismissNotification(c, task.downloadId)
            }
        }

        // The tracker is updated under the caller's names whether or not a task existed.
        GameDownloadTracker.markDownloadCancelled(console, fileName)
    }

    /**
     * Uses the same id derivation as the notify methods so it cancels the notification for that
     * download.
     */
    internal fun dismissNotification(context: Context, downloadId: Long) {
        try {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notifManager?.let {
                // The long id is folded into an Int; example: 4,294,967,297 % 2,147,483,647 = 3.
                val safeId = (downloadId % Int.MAX_VALUE).toInt()
                it.cancel(safeId)
            }
        } catch (_: Exception) {}
    }

    // ── Content-Range parsing ─────────────────────────────────────────────────────
    // "bytes 150-9999/10000" → 10000
    internal fun parseTotalFromContentRange(header: String?): Long {
        if (header.isNullOrBlank()) return -1L
        val slashIdx = header.lastIndexOf('/')
        // A header ending in "/" has no total to read.
        if (slashIdx == -1 || slashIdx >= header.length - 1) return -1L
        return header.substring(slashIdx + 1).trim().toLongOrNull() ?: -1L
    }

    /**
     * Holds one JSON string per paused or failed download, keyed by canonical key.
     */
    private const val PREFS_NAME = "evneza_paused_downloads_prefs"

    /**
     * Lowercases and trims the console and decodes the file name; the console is not passed
     * through normalizeConsole, so "gb" and "gameboy" give different keys.
     */
    fun getCanonicalKey(console: String, fileName: String): String {
        val normConsole = console.trim().lowercase()
        return "$normConsole/${cleanFileName(fileName)}"
    }

    /**
     * Removes the record under both the canonical key and the safe-name key, so records written
     * under either form are cleared. Errors are logged, not thrown.
     */
    internal fun removePausedRecord(context: Context, console: String, fileName: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val taskKey = getCanonicalKey(console, fileName)
            
            // Also remove the safe-name key
            val (safeConsole, safeFileName) = getSafeNames(console, fileName)
            // Example: console "PS1" and file "Game One.zip" give "ps1/Game_One.zip".
            val oldKey = "$safeConsole/$safeFileName"
            
            // apply writes asynchronously, so the removal is not on disk when this returns.
            prefs.edit().remove(taskKey).remove(oldKey).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove paused task record", e)
        }
    }

    /**
     * Stores the fields needed to rebuild the task; speed and error message are not saved. The
     * status is written as PAUSED for failed tasks too, and loadPausedTasks restores every record
     * as PAUSED.
     */
    internal fun savePausedTask(context: Context, task: DownloadTask) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val taskKey = getCanonicalKey(task.console, task.fileName)
            val json = JSONObject().apply {
                put("downloadId", task.downloadId)
                put("url", task.url)
                put("console", task.console)
                put("fileName", task.fileName)
                put("safeConsole", task.safeConsole)
                put("safeFileName", task.safeFileName)
                put("bytesDownloaded", task.bytesDownloaded)
                put("totalBytes", task.totalBytes)
                put("progressPercent", task.progressPercent)
                put("status", "PAUSED")
            }
            // Writing under the same key replaces any earlier record for this file.
            prefs.edit().putString(taskKey, json.toString()).apply()
            Log.d(TAG, "Persisted paused task to prefs: $taskKey (${task.progressPercent}%)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist paused task", e)
        }
    }

    /**
     * Rebuilds PAUSED tasks from every string record whose .part file still exists and is
     * non-empty, deleting records with no usable .part. A bad record is logged and skipped without
     * stopping the rest.
     */
    private fun loadPausedTasks(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val allEntries = prefs.all
            val rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            
            for ((key, value) in allEntries) {
                if (value is String) {
                    try {
                        val json = JSONObject(value)
                        val console = json.optString("console")
                        val fileName = json.optString("fileName")
                        val safeConsole = json.optString("safeConsole")
                        val safeFileName = json.optString("safeFileName")
                        val url = json.optString("url")
                        // A record with no id gets the current time, so its notification id may
                        // differ from before.
                        val downloadId = json.optLong("downloadId", System.currentTimeMillis())
                        val totalBytes = json.optLong("totalBytes", 0L)
                        
                        // This matches the layout used when downloading:
                        // Downloads/Evneza/<safeConsole>/<safeFileName>.part.
                        val partFile = File(rootDir, "Evneza/$safeConsole/$safeFileName.part")
                        
                        // Only restore if a valid .part file exists
                        if (partFile.exists() && partFile.length() > 0) {
                            // Progress is recomputed from the bytes actually on disk; the saved
                            // bytesDownloaded is not used.
                            val downloadedBytes = partFile.length()
                            // Example: 4,000,000 bytes on disk with a saved total of 16,000,000
                            // gives 25; a total of 0 gives 0.
                            val progress = if (totalBytes > 0) {
                                ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 99)
                            } else 0
                            
                            try {
                                val task = DownloadTask(
                                    downloadId = downloadId,
                                    url = url,
                                    console = console,
                                    fileName = fileName,
                                    safeConsole = safeConsole,
                                    safeFileName = safeFileName,
                                    status = DownloadStatus.PAUSED,
                                    bytesDownloaded = downloadedBytes,
                                    totalBytes = totalBytes,
                                    progressPercent = progress
                                )
                                val taskKey = getCanonicalKey(console, fileName)
                                // Stored under both key forms, as startOrResumeDownload does.
                                tasks[taskKey] = task
                                tasks["$safeConsole/$safeFileName"] = task
                                
                                // Register paused state in the tracker
                                GameDownloadTracker.markDownloadPaused(console, fileName)
                                // Speed is 0 because nothing is transferring after a restart.
                                GameDownloadTracker.updateProgress(console, fileName, progress, downloadedBytes, totalBytes, 0L)
                                
                                Log.d(TAG, "Restored paused task $taskKey with $downloadedBytes bytes ($progress%)")
                            } catch (e: Exception) {
                                Log.w(TAG, "Error parsing saved download record for key $key: ${e.message}")
                            }
                        } else {
                            // Clean dangling prefs record with no physical .part file
                            prefs.edit().remove(key).apply()
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Error parsing saved download record for key $key: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load paused tasks from prefs", e)
        }
    }

    // Notification builder methods
    internal fun notifyProgress(context: Context, task: DownloadTask) {
        // Builds the ongoing progress notification with Pause and Cancel actions and posts it
        // under the download's folded id, replacing the previous one for that download. Any
        // failure is swallowed so a notification problem never stops the download.
        try {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // The same id is used by every notify method and by dismissNotification, so each state
            // replaces the last.
            val safeId = (task.downloadId % Int.MAX_VALUE).toInt()
            
            // Action intent: Pause Download
            val pauseIntent = Intent(context, EvnezaDownloadActionReceiver::class.java).apply {
                action = EvnezaDownloadActionReceiver.ACTION_PAUSE
                putExtra(EvnezaDownloadActionReceiver.EXTRA_CONSOLE, task.console)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_URL, task.url)
            }
            // Request codes differ per action (+1 pause, +2 cancel, +3 resume, the bare id for
            // opening the app) so the PendingIntents do not replace one another;
            // FLAG_UPDATE_CURRENT refreshes their extras.
            val pausePendingIntent = PendingIntent.getBroadcast(
                context,
                safeId * 10 + 1,
                pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Action intent: Cancel Download
            val cancelIntent = Intent(context, EvnezaDownloadActionReceiver::class.java).apply {
                action = EvnezaDownloadActionReceiver.ACTION_CANCEL
                putExtra(EvnezaDownloadActionReceiver.EXTRA_CONSOLE, task.console)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_URL, task.url)
            }
            val cancelPendingIntent = PendingIntent.getBroadcast(
                context,
                safeId * 10 + 2,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Intent to open App
            val openIntent = Intent(context, MainActivity::class.java)
            val openPendingIntent = PendingIntent.getActivity(
                context,
                safeId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Formatting is done by GameDownloadTracker, so the notification matches the rest of
            // the app.
            val speedText = GameDownloadTracker.formatSpeed(task.speedBytesPerSec)
            val downloadedText = GameDownloadTracker.formatBytes(task.bytesDownloaded)
            val totalText = GameDownloadTracker.formatBytes(task.totalBytes)
            
            // Example: "42% • speed • downloaded / total" when the total is known; only speed and
            // bytes when it is not.
            val contentText = if (task.totalBytes > 0) {
                "${task.progressPercent}% • $speedText • $downloadedText / $totalText"
            } else {
                "$speedText • $downloadedText"
            }
            
            // setOnlyAlertOnce keeps the once-a-second updates silent, and an unknown total shows
            // an indeterminate bar.
            val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Downloading ${task.fileName}")
                .setContentText(contentText)
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, task.progressPercent, task.totalBytes <= 0)
                .addAction(android.R.drawable.ic_media_pause, "Pause", pausePendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
                
            // Reposting under the same id updates the existing notification instead of adding
            // another.
            notifManager.notify(safeId, builder.build())
        } catch (_: Exception) {}
    }

    /**
     * Replaces the progress notification with a dismissable one offering Resume and Cancel; it
     * uses the same action receiver and request codes as the other notify methods.
     */
    internal fun notifyPaused(context: Context, task: DownloadTask) {
        try {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val safeId = (task.downloadId % Int.MAX_VALUE).toInt()
            
            // Action intent: Resume Download
            val resumeIntent = Intent(context, EvnezaDownloadActionReceiver::class.java).apply {
                action = EvnezaDownloadActionReceiver.ACTION_RESUME
                putExtra(EvnezaDownloadActionReceiver.EXTRA_CONSOLE, task.console)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_URL, task.url)
            }
            val resumePendingIntent = PendingIntent.getBroadcast(
                context,
                safeId * 10 + 3,
                resumeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Action intent: Cancel Download
            val cancelIntent = Intent(context, EvnezaDownloadActionReceiver::class.java).apply {
                action = EvnezaDownloadActionReceiver.ACTION_CANCEL
                putExtra(EvnezaDownloadActionReceiver.EXTRA_CONSOLE, task.console)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_URL, task.url)
            }
            val cancelPendingIntent = PendingIntent.getBroadcast(
                context,
                safeId * 10 + 2,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Intent to open App
            val openIntent = Intent(context, MainActivity::class.java)
            val openPendingIntent = PendingIntent.getActivity(
                context,
                safeId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val downloadedText = GameDownloadTracker.formatBytes(task.bytesDownloaded)
            val totalText = GameDownloadTracker.formatBytes(task.totalBytes)
            // Example: "Paused at 25% (4 MB / 16 MB)", with the sizes formatted by
            // GameDownloadTracker.
            val contentText = "Paused at ${task.progressPercent}% ($downloadedText / $totalText)"
            
            val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Paused: ${task.fileName}")
                .setContentText(contentText)
                .setContentIntent(openPendingIntent)
                .setOngoing(false)
                .setProgress(100, task.progressPercent, false)
                .addAction(android.R.drawable.ic_media_play, "Resume", resumePendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
                
            // Same id as the progress notification, so the ongoing one is replaced by this one.
            notifManager.notify(safeId, builder.build())
        } catch (_: Exception) {}
    }

    /**
     * Replaces the progress notification with a completion message that opens the app and clears
     * itself when tapped; it has no actions.
     */
    internal fun notifyCompleted(context: Context, task: DownloadTask) {
        try {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val safeId = (task.downloadId % Int.MAX_VALUE).toInt()
            
            // Intent to open App
            val openIntent = Intent(context, MainActivity::class.java)
            val openPendingIntent = PendingIntent.getActivity(
                context,
                safeId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Download Complete!")
                .setContentText("${task.fileName} is ready to play")
                .setContentIntent(openPendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                
            notifManager.notify(safeId, builder.build())
        } catch (_: Exception) {}
    }

    /**
     * Replaces the progress notification with the failure message and Resume and Cancel actions;
     * it has no content intent, so tapping the body does not open the app.
     */
    internal fun notifyError(context: Context, task: DownloadTask) {
        try {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val safeId = (task.downloadId % Int.MAX_VALUE).toInt()
            
            // Action intent: Resume Download
            val resumeIntent = Intent(context, EvnezaDownloadActionReceiver::class.java).apply {
                action = EvnezaDownloadActionReceiver.ACTION_RESUME
                putExtra(EvnezaDownloadActionReceiver.EXTRA_CONSOLE, task.console)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_URL, task.url)
            }
            val resumePendingIntent = PendingIntent.getBroadcast(
                context,
                safeId * 10 + 3,
                resumeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Action intent: Cancel Download
            val cancelIntent = Intent(context, EvnezaDownloadActionReceiver::class.java).apply {
                action = EvnezaDownloadActionReceiver.ACTION_CANCEL
                putExtra(EvnezaDownloadActionReceiver.EXTRA_CONSOLE, task.console)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_FILE_NAME, task.fileName)
                putExtra(EvnezaDownloadActionReceiver.EXTRA_URL, task.url)
            }
            val cancelPendingIntent = PendingIntent.getBroadcast(
                context,
                safeId * 10 + 2,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Download Error: ${task.fileName}")
                .setContentText(task.errorMessage ?: "Connection interrupted. Tap Resume to retry.")
                .setAutoCancel(true)
                .setOngoing(false)
                .addAction(android.R.drawable.ic_media_play, "Resume", resumePendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
                
            notifManager.notify(safeId, builder.build())
        } catch (_: Exception) {}
    }

    // Normalization helper functions
    fun normalizeConsole(console: String): String {
        // Maps several aliases to one console name; any other value comes back trimmed and
        // lowercased. Example: " FBNeo " gives "arcade", "sega" gives "genesis", "wii" gives
        // "wii".
        val clean = console.trim().lowercase()
        return when (clean) {
            "arcade", "fbneo", "mame", "fba" -> "arcade"
            "neogeo" -> "neogeo"
            "gameboy", "gb" -> "gb"
            "gbc" -> "gbc"
            "gba", "gba_mod" -> "gba"
            "gc", "gamecube" -> "gamecube"
            "megadrive", "genesis", "smd", "sega" -> "genesis"
            "dreamcast", "dc" -> "dreamcast"
            "extra_jar", "jar", "nokia", "j2me" -> "jar"
            "psx", "ps1" -> "ps1"
            "ps2" -> "ps2"
            "psp" -> "psp"
            "nds", "ds" -> "nds"
            "3ds" -> "3ds"
            "snes", "snes_mod" -> "snes"
            "nes", "nes_mod" -> "nes"
            "n64" -> "n64"
            else -> console.trim().lowercase()
        }
    }

    fun cleanFileName(fileName: String): String {
        // Decoding runs only when a % is present, so "A+B.zip" stays as is, while "A+B%20C.zip"
        // becomes "A B C.zip" because URLDecoder also turns + into a space.
        var cleaned = fileName.trim()
        if (cleaned.contains("%")) {
            try {
                // A malformed escape such as "%zz" throws, and the trimmed name is returned
                // unchanged.
                cleaned = URLDecoder.decode(cleaned, "UTF-8")
            } catch (_: Exception) {}
        }
        return cleaned
    }

    /**
     * Linear scan over all stored values; a task stored under two keys is checked twice, which
     * does not change the answer.
     */
    fun hasTask(downloadId: Long): Boolean {
        return tasks.values.any { it.downloadId == downloadId }
    }

    /**
     * Lookups run from strictest to loosest: canonical key, safe-name key, normalized console, raw
     * trimmed name, then a scan ignoring the file name's case.
     */
    fun findTask(console: String, fileName: String): DownloadTask? {
        // Each step returns the first hit, so an exact key is preferred over the looser matches
        // below.
        val key = getCanonicalKey(console, fileName)
        tasks[key]?.let { return it }
        
        // Try safe names
        val (safeConsole, safeFileName) = getSafeNames(console, fileName)
        // Matches tasks stored under the safe-name form written next to the canonical key.
        tasks["$safeConsole/$safeFileName"]?.let { return it }
        
        // Try normalized console match
        val normConsole = normalizeConsole(console)
        // Normalizing the console lets an alias such as "gameboy" find a task stored under "gb".
        tasks["$normConsole/${cleanFileName(fileName)}"]?.let { return it }
        tasks["$normConsole/$safeFileName"]?.let { return it }
        
        // Try lowercased console with the trimmed raw file name
        val prefix = "${console.trim().lowercase()}/"
        // Tries the file name as given, without decoding, for tasks stored under an undecoded
        // name.
        tasks[prefix + fileName.trim()]?.let { return it }
        
        // Try a file name match that ignores case
        val cleanedTarget = cleanFileName(fileName)
        val targetLower = cleanedTarget.lowercase()
        // Last resort is a full scan, so its cost grows with the number of stored tasks.
        for ((_, task) in tasks) {
            val taskFileLower = cleanFileName(task.fileName).lowercase()
            // The whole name must match, so a task whose name only contains this one is not
            // taken for it.
            if (taskFileLower == targetLower || task.safeFileName == safeFileName) {
                // Both sides are normalized, so only a task for the same console family is
                // returned.
                if (normalizeConsole(task.console) == normConsole) {
                    return task
                }
            }
        }
        return null
    }

    /**
     * Null when no task matches; otherwise 0 to 100, with 100 only after completion.
     */
    fun getTaskProgress(console: String, fileName: String): Int? {
        return findTask(console, fileName)?.progressPercent
    }

    fun getTaskSpeed(console: String, fileName: String): String? {
        // Returns the speed as text formatted by GameDownloadTracker, or null when no task
        // matches.
        val task = findTask(console, fileName) ?: return null
        return GameDownloadTracker.formatSpeed(task.speedBytesPerSec)
    }

    fun getTaskStatus(console: String, fileName: String): DownloadStatus? {
        return findTask(console, fileName)?.status
    }

    /**
     * First is bytes downloaded, second is the total, which is 0 or -1 when the size is not known.
     */
    fun getTaskBytesInfo(console: String, fileName: String): Pair<Long, Long>? {
        val task = findTask(console, fileName) ?: return null
        return Pair(task.bytesDownloaded, task.totalBytes)
    }

    /**
     * Newest first, since ids are start times in milliseconds. A task stored under two different
     * keys appears once here and in getAllTasks.
     */
    fun getActiveOrPausedTasks(): List<DownloadTask> {
        // ERROR, COMPLETED and IDLE tasks are left out.
        return tasks.values.distinct().filter {
            it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.PAUSED
        }.sortedByDescending { it.downloadId }
    }

    /**
     * Includes finished and failed tasks, and each task only once even when stored under two keys.
     */
    fun getAllTasks(): List<DownloadTask> {
        return tasks.values.distinct()
    }

    /**
     * An exact key hit wins; otherwise a key of the form "console/file" is split and matched
     * through findTask, and a file name containing "/" makes more than two parts and returns
     * false.
     */
    fun hasTaskByKey(key: String): Boolean {
        if (tasks.containsKey(key)) return true
        val parts = key.split("/")
        if (parts.size == 2) {
            return findTask(parts[0], parts[1]) != null
        }
        return false
    }
    
    /**
     * Produces the directory and file names used on disk. Example: console " PS1 " and file "Super
     * Game (USA).zip" give "ps1" and "Super_Game__USA_.zip".
     */
    private fun getSafeNames(console: String, fileName: String): Pair<String, String> {
        // A blank console falls back to "nes", so such files land under that folder.
        val cleanedConsole = console.trim().ifBlank { "nes" }
        // File(...).name keeps only the last path segment, so "../x/ps1" gives "ps1"; other
        // characters outside letters, digits, _ and - become _.
        val safeConsole = File(cleanedConsole).name.replace(Regex("[^a-zA-Z0-9_-]"), "_").lowercase()
        val cleanedFile = cleanFileName(fileName)
        // The dot is allowed in file names so extensions survive; like the console, only the last
        // path segment is kept.
        val safeFileName = File(cleanedFile).name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return Pair(safeConsole, safeFileName)
    }
}
