/*
 * Records a download left paused, with enough to restart it: its console, file name, URL, byte
 * counts and progress. The pausedAt timestamp defaults to the time each entry is constructed.
 */
package com.evneza.app.downloader

data class PausedDownloadEntry(
    val console: String,
    val fileName: String,
    val title: String,
    val romFileUrl: String,
    val coverImageUrl: String = "",
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val pausedAt: Long = System.currentTimeMillis(),
)
