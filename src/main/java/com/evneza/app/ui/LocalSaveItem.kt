/*
 * Describes one save file with its game, console, display-ready date and size, and optional ROM.
 */
package com.evneza.app.ui

import java.io.File

data class LocalSaveItem(
    val file: File,
    val rawBaseName: String,
    val gameTitle: String,
    val console: String,
    val isAutoSave: Boolean,
    val lastModified: Long,
    val formattedDate: String,
    val sizeStr: String,
    val romFile: File?,
    val coverUrl: String
)
