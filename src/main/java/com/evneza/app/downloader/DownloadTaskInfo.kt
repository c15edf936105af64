/*
 * Immutable snapshot of one download for display, with speed already formatted as text and a pause
 * flag; everything except id, console, file name and title defaults to empty or zero.
 */
package com.evneza.app.downloader

data class DownloadTaskInfo(
    val downloadId: Long,
    val console: String,
    val fileName: String,
    val title: String,
    val romFileUrl: String = "",
    val coverImageUrl: String = "",
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speed: String = "",
    val isPaused: Boolean = false,
)
