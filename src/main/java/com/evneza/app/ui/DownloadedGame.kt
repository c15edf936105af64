/*
 * Immutable record pairing a local game file with its title, console, size text and byte count
 * (zero unless given).
 */
package com.evneza.app.ui

import java.io.File

data class DownloadedGame(
    val file: File,
    val title: String,
    val console: String,
    val sizeMB: String,
    val sizeBytes: Long = 0L
)
