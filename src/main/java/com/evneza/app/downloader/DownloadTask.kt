/*
 * Holds one download's fixed identity (id, URL, console and file name, plus separate safeConsole
 * and safeFileName values) alongside mutable status, byte counts, speed, percent and error, all
 * updatable in place.
 */
package com.evneza.app.downloader

data class DownloadTask(
    val downloadId: Long,
    val url: String,
    val console: String,
    val fileName: String,
    val safeConsole: String,
    val safeFileName: String,
    var status: DownloadStatus,
    var bytesDownloaded: Long = 0L,
    var totalBytes: Long = 0L,
    var speedBytesPerSec: Long = 0L,
    var progressPercent: Int = 0,
    var errorMessage: String? = null,
)
