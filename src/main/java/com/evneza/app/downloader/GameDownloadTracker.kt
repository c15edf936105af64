/*
 * Tracks game downloads by storing each one under two string keys: one made from the trimmed
 * console and file name, and one with unusual characters replaced by underscores. Its state lives
 * in Compose snapshot maps, so UI that reads it recomposes when it changes. A download enters
 * through registerDownload and leaves through markDownloadFinished, the pause, error and cancel
 * paths, or syncActiveDownloads, which prunes IDs that DownloadManager no longer lists as running,
 * paused or pending. init registers a completion receiver and starts a coroutine that polls byte
 * counts every 400 ms. getRomFile finds a finished file on disk by trying a path cache, then
 * several folder and name spellings, then a base-name match that ignores tags.
 */
package com.evneza.app.downloader

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object GameDownloadTracker {
    private const val TAG = "GameDownloadTracker"

    /**
     * Maps a key to its DownloadManager ID. After registerDownload, both key forms point at the
     * same ID; when the two forms are equal, there is a single entry.
     */
    val activeDownloads = mutableStateMapOf<String, Long>()
    /**
     * Percent per key form. The DownloadManager poll caps values at 99, and completion removes the
     * entry instead of setting it to 100.
     */
    val downloadProgress = mutableStateMapOf<String, Int>() // percentage
    // Written from the main thread and the download threads, so these maps are concurrent.
    internal val idToGameKey = ConcurrentHashMap<Long, String>()
    /**
     * Reverse lookups from an ID back to its two keys. They let the receiver and the poll reach
     * both key forms when they know only the ID.
     */
    internal val idToSafeKey = ConcurrentHashMap<Long, String>()

    // Game key to absolute path of downloaded files, for fast lookup
    private val downloadedPaths = ConcurrentHashMap<String, String>()

    /**
     * Bumped by every mutation. The query methods read it first, so a composable calling them is
     * invalidated even when the answer comes from disk or a plain concurrent map.
     */
    val downloadRevision = mutableIntStateOf(0)

    /**
     * Set only after registration succeeds, so a failed attempt is tried again on the next init.
     */
    private var isReceiverRegistered = false

    /**
     * While this job is active, later init calls do not start a second polling loop.
     */
    private var progressJob: Job? = null

    /**
     * Console " SNES " with file "Mario (USA).sfc" gives "snes/Mario (USA).sfc". Only the console
     * part is lowercased.
     */
    fun getGameKey(console: String, fileName: String): String {
        return "${console.trim().lowercase()}/${fileName.trim()}"
    }

    /**
     * The same input gives "snes/Mario__USA_.sfc". File(...).name drops any leading directory
     * parts, and each character outside the allowed set becomes one underscore.
     */
    fun getSafeGameKey(console: String, fileName: String): String {
        val cleanConsole = File(console.trim()).name.replace(Regex("[^a-zA-Z0-9_-]"), "_").lowercase()
        val cleanFileName = File(fileName.trim()).name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return "$cleanConsole/$cleanFileName"
    }

    /**
     * Returns the first existing, non-empty match. When nothing matches, it still returns the
     * expected path under Downloads/Evneza/<console>, so callers must check existence themselves,
     * as isDownloaded does.
     */
    fun getRomFile(console: String, fileName: String): File {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val trimmedConsole = console.trim()
        val cleanFileName = fileName.trim()
        // Mirrors the sanitizing in getSafeGameKey, except that the console keeps its case here;
        // the lowercase form is tried as a separate directory.
        val safeConsoleFolder = File(trimmedConsole).name.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val safeFileName = File(cleanFileName).name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // Covers files saved with spaces and underscores swapped.
        val spaceToUnderscore = cleanFileName.replace(" ", "_")
        val underscoreToSpace = cleanFileName.replace("_", " ")

        // Check the cached paths first
        val cachedPath = downloadedPaths[getGameKey(console, fileName)]
            ?: downloadedPaths[getSafeGameKey(console, fileName)]
        // A cached path whose file was deleted or emptied is left in the cache. The search below
        // then runs and overwrites the game-key entry if it finds another file.
        if (cachedPath != null) {
            val file = File(cachedPath)
            if (file.exists() && file.isFile && file.length() > 0) {
                return file
            }
        }

        // Searched in this order: the console name as given, lowercased, sanitized, sanitized and
        // lowercased, then the shared Evneza root.
        val potentialDirectories = listOf(
            File(downloadsDir, "Evneza/$trimmedConsole"),
            File(downloadsDir, "Evneza/${trimmedConsole.lowercase()}"),
            File(downloadsDir, "Evneza/$safeConsoleFolder"),
            File(downloadsDir, "Evneza/${safeConsoleFolder.lowercase()}"),
            File(downloadsDir, "Evneza")
        )

        // "Mario (USA).sfc" gives "Mario (USA).sfc", "Mario__USA_.sfc" and "Mario_(USA).sfc". The
        // underscore-to-space variant equals the original and is dropped by distinct().
        val namesToTry = listOf(cleanFileName, safeFileName, spaceToUnderscore, underscoreToSpace).distinct()

        // Directories form the outer loop and names the inner one, so any name variant in a
        // console folder beats an exact name in the shared root.
        for (dir in potentialDirectories) {
            if (dir.exists()) {
                for (name in namesToTry) {
                    val candidate = File(dir, name)
                    if (candidate.exists() && candidate.isFile && candidate.length() > 0) {
                        // Caches only under the game key; a later lookup by the safe key reaches
                        // this entry because getRomFile checks the game key first.
                        downloadedPaths[getGameKey(console, fileName)] = candidate.absolutePath
                        return candidate
                    }
                }
            }
        }

        // Fuzzy match on the base name, ignoring tags like (USA), [!], etc.
        val cleanBaseName = File(cleanFileName).nameWithoutExtension
            .replace(Regex("\\(.*?\\)"), "")
            .replace(Regex("\\[.*?]"), "")
            .replace(Regex("[^a-zA-Z0-9]"), "")
            .lowercase()

        // "Mario (USA) [!].sfc" reduces to "mario". A name made only of tags or symbols reduces to
        // empty and skips this pass.
        if (cleanBaseName.isNotEmpty()) {
            for (dir in potentialDirectories) {
                if (dir.exists() && dir.isDirectory) {
                    // listFiles() returns null when the directory cannot be read. The first match
                    // in listing order wins. A .part file is a download still under way.
                    val fuzzyFile = dir.listFiles()?.find { f ->
                        if (f.isFile && f.length() > 0 && f.extension != "part") {
                            // The tag patterns are non-greedy, so "(USA) (Rev 1)" loses each group
                            // separately and any text between the groups is kept.
                            val fileBaseName = f.nameWithoutExtension
                                .replace(Regex("\\(.*?\\)"), "")
                                .replace(Regex("\\[.*?]"), "")
                                .replace(Regex("[^a-zA-Z0-9]"), "")
                                .lowercase()
                            // Only the same base name matches, so "supermario" does not match
                            // "supermariodeluxe".
                            fileBaseName.isNotEmpty() && fileBaseName == cleanBaseName
                        } else false
                    }
                    if (fuzzyFile != null) {
                        downloadedPaths[getGameKey(console, fileName)] = fuzzyFile.absolutePath
                        return fuzzyFile
                    }
                }
            }
        }

        // Fallback to the primary save directory path
        return File(downloadsDir, "Evneza/$trimmedConsole/$cleanFileName")
    }

    /**
     * Blank input returns false without touching disk. Otherwise the full getRomFile search,
     * including directory listings, runs on the calling thread.
     */
    fun isDownloaded(console: String, fileName: String): Boolean {
        downloadRevision.intValue // track revision for snapshot state reactivity
        if (console.isBlank() || fileName.isBlank()) return false
        val file = getRomFile(console, fileName)
        return file.exists() && file.isFile && file.length() > 0
    }

    /**
     * True while either key form maps to an ID. Pause, error, cancel and finish remove both forms,
     * so this turns false at once on any of them.
     */
    fun isDownloading(console: String, fileName: String): Boolean {
        downloadRevision.intValue
        val gameKey = getGameKey(console, fileName)
        val safeKey = getSafeGameKey(console, fileName)
        return activeDownloads.containsKey(gameKey) || activeDownloads.containsKey(safeKey)
    }

    /**
     * Returns 0 both for an unknown game and for one just registered. A paused or failed download
     * keeps its last percent here while isDownloading returns false.
     */
    fun getProgress(console: String, fileName: String): Int {
        downloadRevision.intValue
        val gameKey = getGameKey(console, fileName)
        val safeKey = getSafeGameKey(console, fileName)
        return downloadProgress[gameKey] ?: downloadProgress[safeKey] ?: 0
    }

    /**
     * Writes both key forms so a lookup by either succeeds. Progress starts at 0 so the UI can
     * show a bar before the first poll.
     */
    fun registerDownload(downloadId: Long, console: String, fileName: String) {
        val gameKey = getGameKey(console, fileName)
        val safeKey = getSafeGameKey(console, fileName)
        activeDownloads[gameKey] = downloadId
        activeDownloads[safeKey] = downloadId
        idToGameKey[downloadId] = gameKey
        idToSafeKey[downloadId] = safeKey
        downloadProgress[gameKey] = 0
        downloadProgress[safeKey] = 0
        downloadRevision.intValue++
        Log.d(TAG, "Registered download $downloadId for $gameKey & $safeKey (total active: ${activeDownloads.size})")
    }

    /**
     * Both the receiver and the poll can call this for the same ID. The second call finds no
     * reverse keys and only rescans activeDownloads. The local URI's path is cached so getRomFile
     * can return the file without searching.
     */
    fun markDownloadFinished(downloadId: Long, localUri: String? = null) {
        val gameKey = idToGameKey.remove(downloadId)
        val safeKey = idToSafeKey.remove(downloadId)
        if (gameKey != null) {
            activeDownloads.remove(gameKey)
            downloadProgress.remove(gameKey)
            if (!localUri.isNullOrBlank()) {
                try {
                    val uri = Uri.parse(localUri)
                    val path = uri.path
                    if (path != null) {
                        downloadedPaths[gameKey] = path
                    }
                } catch (_: Exception) {}
            }
        }
        if (safeKey != null) {
            activeDownloads.remove(safeKey)
            downloadProgress.remove(safeKey)
            if (!localUri.isNullOrBlank()) {
                try {
                    val uri = Uri.parse(localUri)
                    val path = uri.path
                    if (path != null) {
                        downloadedPaths[safeKey] = path
                    }
                } catch (_: Exception) {}
            }
        }
        // Drops any key still holding this ID, even one the reverse maps no longer led to.
        activeDownloads.entries.removeIf { it.value == downloadId }
        downloadRevision.intValue++
        Log.d(TAG, "Marked download finished for ID $downloadId, remaining active: ${activeDownloads.size}")
    }

    /**
     * Progress of a download that EvnezaDownloadEngine runs, under both key forms. Only the percent
     * is kept here; the engine's task holds the bytes and the speed.
     */
    fun updateProgress(console: String, fileName: String, percent: Int, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long) {
        // Not capped at 99, unlike the poll, so 100 can appear. activeDownloads is not touched, so
        // isDownloading stays false for a download that was never registered.
        downloadProgress[getGameKey(console, fileName)] = percent
        downloadProgress[getSafeGameKey(console, fileName)] = percent
        downloadRevision.intValue++
    }

    /** A paused download no longer runs; its progress stays for the part already on disk. */
    fun markDownloadPaused(console: String, fileName: String) = stopTracking(console, fileName, keepProgress = true)

    fun markDownloadError(console: String, fileName: String, message: String?) {
        Log.w(TAG, "Download failed for ${getGameKey(console, fileName)}: $message")
        stopTracking(console, fileName, keepProgress = true)
    }

    fun markDownloadCancelled(console: String, fileName: String) = stopTracking(console, fileName, keepProgress = false)

    /**
     * For each key form, removing it from activeDownloads yields its ID, which clears that ID's
     * reverse entries. The second key's lookup finds those entries already gone. Only a cancel
     * also clears progress, which resets the bar to 0.
     */
    private fun stopTracking(console: String, fileName: String, keepProgress: Boolean) {
        for (key in listOf(getGameKey(console, fileName), getSafeGameKey(console, fileName))) {
            activeDownloads.remove(key)?.let { id ->
                idToGameKey.remove(id)
                idToSafeKey.remove(id)
            }
            if (!keepProgress) downloadProgress.remove(key)
        }
        downloadRevision.intValue++
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB"; an unknown (negative) size gives "0 B". */
    fun formatBytes(bytes: Long): String {
        // -5 gives "0 B" and 1023 gives "1023 B".
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        // Each pass divides by 1024 and stops at TB, so 5,242,880 gives "5.0 MB" and a size beyond
        // 1024 TB stays in TB. Locale.US keeps the decimal separator a dot.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    fun formatSpeed(bytesPerSec: Long): String = "${formatBytes(bytesPerSec)}/s"

    /**
     * Ignores other actions, a missing ID (-1) and a null context. If the URI lookup fails, the
     * exception is swallowed and markDownloadFinished still runs with a null URI, which clears
     * tracking without caching a path.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id != -1L && context != null) {
                    var localUri: String? = null
                    try {
                        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                        if (dm != null) {
                            val query = DownloadManager.Query().setFilterById(id)
                            // use closes the cursor also when it has no row or a read throws.
                            dm.query(query)?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    val uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                                    if (uriIdx >= 0) {
                                        localUri = cursor.getString(uriIdx)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {}
                    markDownloadFinished(id, localUri)
                }
            }
        }
    }

    /**
     * The receiver is registered once per process. Sync and polling run on every call; polling is
     * kept single by its own guard, and the sync query runs on the calling thread.
     */
    fun init(context: Context) {
        if (!isReceiverRegistered) {
            try {
                val appContext = context.applicationContext
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later, the exported flag is passed because the completion
                    // broadcast comes from the system download service rather than from this app.
                    appContext.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    appContext.registerReceiver(downloadReceiver, filter)
                }
                isReceiverRegistered = true
                Log.d(TAG, "Global download receiver registered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register global download receiver", e)
            }
        }
        syncActiveDownloads(context)
        startProgressPolling(context)
    }

    private fun startProgressPolling(context: Context) {
        if (progressJob?.isActive == true) return
        val appContext = context.applicationContext
        // Runs on the IO dispatcher in a scope of its own. The loop continues while the job is
        // active, sleeping between passes even when nothing is tracked.
        progressJob = CoroutineScope(Dispatchers.IO).launch {
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            while (isActive) {
                if (activeDownloads.isNotEmpty() && dm != null) {
                    try {
                        // Deduplicated because each download appears under two keys with one ID.
                        val ids = activeDownloads.values.distinct().toLongArray()
                        if (ids.isNotEmpty()) {
                            val query = DownloadManager.Query().setFilterById(*ids)
                            val cursor = dm.query(query)
                            cursor?.use {
                                val idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                                val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                                val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                                val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                                val uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                                var updated = false
                                while (cursor.moveToNext()) {
                                    // A missing ID column gives -1, which has no reverse keys, so
                                    // only the finish path would act on it.
                                    val id = if (idIdx >= 0) cursor.getLong(idIdx) else -1L
                                    val downloadedBytes = if (bytesIdx >= 0) cursor.getLong(bytesIdx) else 0L
                                    val totalBytes = if (totalIdx >= 0) cursor.getLong(totalIdx) else 0L
                                    val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else 0
                                    val localUri = if (uriIdx >= 0) cursor.getString(uriIdx) else null

                                    val gameKey = idToGameKey[id]
                                    val safeKey = idToSafeKey[id]

                                    // A success seen here finishes the download even if the
                                    // broadcast was missed. It is skipped for percent work because
                                    // the keys are already gone.
                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        markDownloadFinished(id, localUri)
                                        updated = true
                                        continue
                                    }

                                    if (totalBytes > 0) {
                                        // 3,000,000 of 4,000,000 bytes gives 75. Multiplying
                                        // before dividing keeps whole percents. An unknown total
                                        // (-1) skips the update, and the cap keeps 100 from
                                        // showing before success removes the entry.
                                        val percent = (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 99)
                                        var changed = false

                                        if (gameKey != null) {
                                            val currentPct = downloadProgress[gameKey]
                                            // Only changed values are written, so a stalled
                                            // download does not bump the revision every 400 ms.
                                            if (currentPct == null || currentPct != percent) {
                                                downloadProgress[gameKey] = percent
                                                changed = true
                                            }
                                        }
                                        if (safeKey != null) {
                                            val currentPct = downloadProgress[safeKey]
                                            if (currentPct == null || currentPct != percent) {
                                                downloadProgress[safeKey] = percent
                                                changed = true
                                            }
                                        }
                                        if (changed) {
                                            updated = true
                                        }
                                    }
                                }
                                if (updated) {
                                    downloadRevision.intValue++
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in download progress poll", e)
                    }
                }
                // Also a suspension point where cancelling the job ends the loop.
                delay(400L)
            }
        }
    }

    /**
     * Prunes keys whose ID DownloadManager no longer reports as running, paused or pending, for
     * example downloads that finished or were removed while no receiver was listening.
     */
    fun syncActiveDownloads(context: Context) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
            val query = DownloadManager.Query().apply {
                // The status constants are bit flags, so or-ing them matches any of the three.
                setFilterByStatus(
                    DownloadManager.STATUS_RUNNING or
                    DownloadManager.STATUS_PAUSED or
                    DownloadManager.STATUS_PENDING
                )
            }
            // If the query returns no cursor, the method returns without pruning.
            val cursor = dm.query(query) ?: return
            val activeIds = mutableSetOf<Long>()
            cursor.use {
                val idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                while (cursor.moveToNext()) {
                    val id = if (idIdx >= 0) cursor.getLong(idIdx) else -1L
                    if (id != -1L) activeIds.add(id)
                }
            }

            var changed = false
            // Removing through the iterator keeps the map consistent while it is being walked.
            val iter = activeDownloads.entries.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                if (entry.value !in activeIds) {
                    iter.remove()
                    // The two keys of a stale ID are visited separately. The second visit finds
                    // the reverse entries already gone and only clears that key's progress.
                    idToGameKey.remove(entry.value)
                    idToSafeKey.remove(entry.value)
                    downloadProgress.remove(entry.key)
                    changed = true
                }
            }

            // Bumped only when something was removed, so a no-op sync does not recompose readers.
            if (changed) {
                downloadRevision.intValue++
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing active downloads", e)
        }
    }
}
