/*
 * Makes sure the three DS system files exist at or above their minimum sizes in the app's
 * files/system folder, then copies them to other places the emulator may read. ensureBiosFiles
 * drives everything: for each required file it checks the system copy, fills a missing or short
 * one first from bundled assets and then from the remote list, and mirrors the result outward.
 * Every write from assets or the network goes through a temp file, which is renamed into place
 * only after it passes the size check. ensureBiosFiles holds the object's lock, and
 * prewarmBiosAsync runs it on the IO dispatcher.
 */
package com.evneza.app.emulator

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NdsBiosManager {
    private const val TAG = "NdsBiosManager"

    const val BIOS7_FILENAME = "bios7.bin"
    const val BIOS9_FILENAME = "bios9.bin"
    const val FIRMWARE_FILENAME = "firmware.bin"

    // DS standard sizes
    private const val EXPECTED_BIOS7_SIZE = 16384L  // 16 KB
    private const val EXPECTED_BIOS9_SIZE = 4096L   // 4 KB
    private const val EXPECTED_FW_MIN_SIZE = 200000L // Minimum accepted firmware size

    /**
     * Pairs each filename with the minimum byte length that isValidFile requires, so a larger file
     * also passes. The list order is the order ensureBiosFiles processes the files.
     */
    private val REQUIRED_FILES = listOf(
        BIOS7_FILENAME to EXPECTED_BIOS7_SIZE,
        BIOS9_FILENAME to EXPECTED_BIOS9_SIZE,
        FIRMWARE_FILENAME to EXPECTED_FW_MIN_SIZE
    )

    // Fallback remote download sources
    private val REMOTE_BASE_URLS = listOf(
        "https://archive.org/download/nds-bios-firmware/",
        "https://bios-mirror.example/api/bios/",
        "https://bios-mirror.example/bios/"
    )

    /**
     * Helper to copy a file from sourceFile to targetFile. Returns false when the copy failed.
     */
    private fun copyFile(sourceFile: File, targetFile: File): Boolean {
        try {
            // The mkdirs result is ignored; if the folder still cannot be used, the stream open
            // throws and the method returns false.
            targetFile.parentFile?.mkdirs()
            sourceFile.inputStream().use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output, bufferSize = 8 * 1024)
                }
            }
            // True means only that the stream was copied without an exception. No size check
            // happens here, so ensureBiosFiles relies on its own isValidFile checks.
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed copying ${sourceFile.name} to ${targetFile.absolutePath}: ${e.message}")
            return false
        }
    }

    /**
     * Downloads filename from the first remote source that serves at least minSize bytes.
     * Blocks the calling thread.
     */
    private fun downloadSynchronous(filename: String, minSize: Long, targetFile: File): Boolean {
        // Sources are tried in list order, and the loop stops at the first one that yields a big
        // enough file. If every source fails, the method returns false.
        for (baseUrl in REMOTE_BASE_URLS) {
            val urlString = baseUrl + filename
            var conn: HttpURLConnection? = null
            try {
                Log.i(TAG, "Attempting to download DS file from: $urlString")
                val url = URL(urlString)
                conn = url.openConnection() as HttpURLConnection
                // These timeouts bound each attempt to 8 s for the connect and 15 s between reads,
                // so a dead source gives way to the next one instead of hanging.
                conn.connectTimeout = 8000
                conn.readTimeout = 15000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "Evneza-Client/1.0")

                // Reading responseCode sends the request. Any status outside 200..299 falls
                // through to the next source without writing anything.
                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    // Writing to a separate .net_tmp file keeps a partial or short download from
                    // replacing an existing target.
                    val tempFile = File(targetFile.parentFile, "${targetFile.name}.net_tmp")
                    conn.inputStream.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output, bufferSize = 8 * 1024)
                        }
                    }
                    // Example: firmware needs 200000 bytes, so a 150000-byte body is deleted and
                    // the next URL is tried.
                    if (tempFile.length() >= minSize) {
                        // The old target is removed first so that renameTo can move the temp file
                        // onto its name.
                        if (targetFile.exists()) {
                            targetFile.delete()
                        }
                        tempFile.renameTo(targetFile)
                        Log.i(TAG, "Successfully downloaded $filename: ${targetFile.length()} bytes")
                        return true
                    } else {
                        tempFile.delete()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed downloading $filename from $urlString: ${e.message}")
            } finally {
                // Runs on every path, including the early return and exceptions, so each attempt
                // releases its connection.
                conn?.disconnect()
            }
        }
        return false
    }

    /**
     * Tries to extract the file from assets to targetFile.
     */
    private fun extractFromAssets(context: Context, filename: String, minSize: Long, targetFile: File): Boolean {
        try {
            // Candidate asset locations are tried in this order: bios/, then the asset root, then
            // system/.
            val paths = listOf(
                "bios/$filename",
                filename,
                "system/$filename"
            )

            // First asset path that can be opened
            val assetStream = paths.firstNotNullOfOrNull {
                // Opening a missing asset throws. Mapping that to null lets firstNotNullOfOrNull
                // move on to the next path.
                try {
                    context.assets.open(it)
                } catch (e: Exception) {
                    null
                }
            }

            if (assetStream != null) {
                targetFile.parentFile?.mkdirs()
                // Uses a .tmp name distinct from the download's .net_tmp, so the two provisioning
                // paths never write the same temp file.
                val tempFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
                assetStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output, bufferSize = 8 * 1024)
                    }
                }
                // This is the same size gate as for downloads. An undersized asset is discarded
                // and false is returned, which makes ensureBiosFiles try the network.
                if (tempFile.length() >= minSize) {
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                    tempFile.renameTo(targetFile)
                    Log.i(TAG, "Successfully extracted $filename from assets: ${targetFile.length()} bytes")
                    return true
                } else {
                    tempFile.delete()
                }
            } else {
                Log.w(TAG, "$filename not found in assets")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract $filename from assets: ${e.message}")
        }
        return false
    }

    /**
     * A file counts as usable only if it exists, is a regular file and reaches minSize. A
     * directory with the right name fails this check.
     */
    private fun isValidFile(file: File, minSize: Long): Boolean {
        return file.exists() && file.isFile && file.length() >= minSize
    }

    /**
     * Synchronously validates, extracts or downloads BIOS and firmware files into "files/system/",
     * then mirrors them to "files/system/melonds/", the ROM's directory and existing
     * public Downloads/Evneza folders.
     */
    @Synchronized
    fun ensureBiosFiles(context: Context, romFile: File? = null): Boolean {
        try {
            // filesDir/system is the primary store, and every other location is filled from it.
            val systemDir = File(context.filesDir, "system")
            if (!systemDir.exists()) {
                systemDir.mkdirs()
            }

            val melonDir = File(systemDir, "melonds")
            if (!melonDir.exists()) {
                melonDir.mkdirs()
            }

            // Becomes false when a required file cannot be provisioned, or when a copy to melonds
            // or to the ROM folder fails. Failures in the public mirrors do not affect it.
            var allPresent = true

            for ((filename, minSize) in REQUIRED_FILES) {
                val systemFile = File(systemDir, filename)

                // Resolve system/ target (provision from assets or remote synchronously if needed)
                if (!isValidFile(systemFile, minSize)) {
                    // Assets come first, and the network is tried only when no asset path gave a
                    // big enough file. The download's return value is ignored because the next
                    // check reads the file itself.
                    if (!extractFromAssets(context, filename, minSize, systemFile)) {
                        Log.w(TAG, "$filename not found in assets, attempting synchronous network fallback")
                        downloadSynchronous(filename, minSize, systemFile)
                    }
                }

                // This re-check decides success for the file, whatever the helpers returned. A
                // file that is still missing or short skips all mirroring for that file.
                if (!isValidFile(systemFile, minSize)) {
                    Log.e(TAG, "Failed to provision primary DS system file: $filename")
                    allPresent = false
                    continue
                }

                // Copy from system/ to the system/melonds/ mirror directory
                val melonFile = File(melonDir, filename)
                // Copies when the mirror is missing, too short, or different in length from the
                // system file. A file of equal length counts as up to date, and its contents are
                // not compared.
                if (!isValidFile(melonFile, minSize) || melonFile.length() != systemFile.length()) {
                    if (!copyFile(systemFile, melonFile)) allPresent = false
                }

                // Copy to active ROM directory if provided
                if (romFile != null) {
                    // Nothing is copied if the ROM has no parent or its folder does not exist, and
                    // that case leaves allPresent unchanged.
                    val romParent = romFile.parentFile
                    if (romParent != null && romParent.exists()) {
                        val romFileCopy = File(romParent, filename)
                        if (!isValidFile(romFileCopy, minSize) || romFileCopy.length() != systemFile.length()) {
                            if (copyFile(systemFile, romFileCopy)) {
                                Log.i(TAG, "Copied $filename to ROM directory: ${romFileCopy.absolutePath}")
                            } else {
                                allPresent = false
                            }
                        }
                    }
                }

                // Mirror to existing public Downloads/Evneza/ folders
                try {
                    // Any exception in this block is caught below, so public mirroring never stops
                    // the remaining files or changes the result.
                    val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val evnezaFolder = File(publicDownloads, "Evneza")
                    val mirrorDirs = listOf(
                        File(evnezaFolder, "nds"),
                        File(evnezaFolder, "system"),
                        evnezaFolder
                    )
                    // Only folders that already exist receive copies. None are created here, and
                    // the result of copyFile is ignored.
                    for (dir in mirrorDirs) {
                        if (dir.exists() && dir.isDirectory) {
                            val mirrored = File(dir, filename)
                            if (!isValidFile(mirrored, minSize) || mirrored.length() != systemFile.length()) {
                                copyFile(systemFile, mirrored)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not mirror $filename to public storage: ${e.message}")
                }
            }

            // allPresent is true only when all three files reached the system folder and every
            // melonds and ROM-folder copy succeeded.
            if (allPresent) {
                Log.i(TAG, "Nintendo DS BIOS & firmware verified successfully across system and ROM directories")
            }
            return allPresent
        } catch (e: Exception) {
            // Any exception that escapes the per-file steps ends the whole run with false, even if
            // some files were already provisioned.
            Log.e(TAG, "Error ensuring Nintendo DS BIOS: ${e.message}", e)
            return false
        }
    }

    /**
     * Coroutine wrapper to prewarm the DS BIOS and firmware files in the background.
     */
    suspend fun prewarmBiosAsync(context: Context): Boolean = withContext(Dispatchers.IO) {
        // No romFile is passed, so prewarming fills system/, melonds/ and the existing public
        // mirrors but copies nothing to a ROM folder. Because ensureBiosFiles is synchronized, a
        // concurrent call waits for this one to finish.
        ensureBiosFiles(context)
    }
}
