package com.evneza.app.downloader

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File

class GameDownloadManager(private val context: Context) {

    /**
     * Returns the DownloadManager id, -1 if this game is already downloading, or -2 if a non-empty
     * ROM file already exists.
     */
    fun downloadGame(url: String, fileName: String, console: String): Long {
        // Sanitize to prevent path traversal using File API
        val safeConsole = File(console.trim()).name.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        // File(...).name drops any directory parts, e.g. "../x/a b.iso" becomes "a_b.iso".
        val safeFileName = File(fileName.trim()).name.replace(Regex("[^a-zA-Z0-9._-]"), "_")

        // Check if a download is already in progress for this game
        if (GameDownloadTracker.isDownloading(console, fileName) ||
            GameDownloadTracker.isDownloading(safeConsole, safeFileName)) {
            Log.w("GameDownloadManager", "Download already in progress for $console/$fileName")
            return -1
        }
        
        // Check if ROM file already exists and is valid (not empty)
        val romFile = GameDownloadTracker.getRomFile(console, fileName)
        // A zero-length file counts as missing: it is deleted below and fetched again.
        if (romFile.exists() && romFile.length() > 0) {
            Log.w("GameDownloadManager", "ROM already downloaded: ${romFile.absolutePath}")
            return -2 // Return -2 to indicate ROM exists
        }
        
        // Delete empty/corrupt ROM file if exists
        if (romFile.exists()) {
            try {
                romFile.delete()
            } catch (e: Exception) {
                // Ignore delete errors
            }
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setTitle("Downloading $safeFileName")
            setDescription("Downloading ROM for Evneza")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            
            // Add User-Agent and Referer headers
            addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            addRequestHeader("Referer", "https://romsfun.com/")
            
            // Save in Downloads/Evneza/[console]/
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Evneza/$safeConsole/$safeFileName")
        }

        // The id is registered under the raw console and fileName, so the in-progress check above
        // also tests the raw names.
        val downloadId = downloadManager.enqueue(request)
        
        // Track this download
        GameDownloadTracker.registerDownload(downloadId, console, fileName)
        
        return downloadId
    }
}
