/*
 * Makes sure a Neo Geo BIOS archive exists in app-private storage and is copied to the other
 * places an arcade core may look for it. ensureBiosFiles drives the flow: it fills files/system
 * from bundled assets, then from remote URLs, and copies the result into an fbneo subfolder, the
 * ROM's folder when given, and existing public Downloads folders. Every check goes through
 * isValidBios, which only tests for a regular file over 100000 bytes. The method is synchronized
 * on the object so parallel callers do not write the same files at once, and prewarmBiosAsync runs
 * it on the IO dispatcher.
 */
package com.evneza.app.emulator

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ArcadeBiosManager {
    private const val TAG = "ArcadeBiosManager"
    const val BIOS_FILENAME = "neogeo.zip"
    const val EXPECTED_BIOS_SIZE = 1950045L

    /**
     * Tried in list order; the first URL that yields a large enough body wins and the rest are not
     * contacted.
     */
    private val REMOTE_BIOS_URLS = listOf(
        "https://download-host.example/api/bios/neogeo.zip",
        "https://download-host.example/bios/neogeo.zip",
        "https://archive.org/download/neogeoaesmvscomplete/Neo%20Geo%20AES%20-%20MVS/Final%20Burn%20Neo%20romset/neogeo.zip"
    )

    /**
     * Copies src over dst with an 8 KB buffer, creating dst's parent folders first; any exception
     * is logged and turned into false so callers decide whether to stop.
     */
    private fun copyFile(src: File, dst: File): Boolean {
        try {
            dst.parentFile?.mkdirs()
            FileInputStream(src).use { input ->
                FileOutputStream(dst).use { output ->
                    input.copyTo(output, 1024 * 8)
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed copying ${src.name} to ${dst.absolutePath}: ${e.message}")
            return false
        }
    }

    /**
     * Blocking network fetch. For each URL, a 2xx body is streamed into a ".net_tmp" file beside
     * the target and replaces the target only if it exceeds 100000 bytes. Non-2xx codes, small
     * bodies and exceptions fall through to the next URL, so false means every URL failed.
     */
    private fun downloadBiosSynchronous(targetFile: File): Boolean {
        for (urlStr in REMOTE_BIOS_URLS) {
            var connection: HttpURLConnection? = null
            try {
                Log.i(TAG, "Attempting to download Neo Geo BIOS from: $urlStr")
                val url = URL(urlStr)
                connection = url.openConnection() as HttpURLConnection
                // 8 s to connect and 15 s between reads bound how long an unreachable host delays
                // the next attempt.
                connection.connectTimeout = 8000
                connection.readTimeout = 15000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "Evneza-Client/1.0")
                val code = connection.responseCode
                if (code in 200..299) {
                    // Streaming into a temporary name keeps a partial download from ever appearing
                    // under the real BIOS name.
                    val tempFile = File(targetFile.parentFile, targetFile.name + ".net_tmp")
                    connection.inputStream.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output, 1024 * 8)
                        }
                    }
                    // The size threshold rejects short bodies, such as error pages, that arrive
                    // with a 2xx code.
                    if (tempFile.length() > 100000L) {
                        if (targetFile.exists()) {
                            targetFile.delete()
                        }
                        tempFile.renameTo(targetFile)
                        Log.i(TAG, "Successfully downloaded neogeo.zip: ${targetFile.length()} bytes")
                        return true
                    }
                    tempFile.delete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed downloading BIOS from $urlStr: ${e.message}")
            } finally {
                // Runs for every URL, including the one that returns true, so no connection stays
                // open.
                connection?.disconnect()
            }
        }
        return false
    }

    /**
     * Copies the archive bundled in the APK, trying "bios/neogeo.zip" before "neogeo.zip".
     */
    private fun extractFromAssets(context: Context, targetFile: File): Boolean {
        try {
            val assetPathCandidates = listOf("bios/neogeo.zip", "neogeo.zip")
            var inputStream: InputStream? = null
            for (path in assetPathCandidates) {
                try {
                    // An asset that fails to open is skipped silently; the loop stops at the first
                    // one that opens.
                    inputStream = context.assets.open(path)
                    break
                } catch (_: Exception) {}
            }
            if (inputStream == null) {
                Log.w(TAG, "neogeo.zip not found in assets")
                return false
            }
            inputStream.use { input ->
                targetFile.parentFile?.mkdirs()
                // The same write-then-replace pattern as the download, with the same 100000-byte
                // threshold deciding whether the temporary file is kept.
                val tempFile = File(targetFile.parentFile, targetFile.name + ".tmp")
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output, 1024 * 8)
                }
                if (tempFile.length() > 100000L) {
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                    tempFile.renameTo(targetFile)
                    Log.i(TAG, "Successfully extracted neogeo.zip from assets: ${targetFile.length()} bytes")
                    return true
                } else {
                    tempFile.delete()
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract neogeo.zip from assets: ${e.message}", e)
            return false
        }
    }

    /**
     * A size check only; the archive contents are not inspected, so any file over 100000 bytes
     * passes.
     */
    private fun isValidBios(file: File): Boolean {
        return file.exists() && file.isFile && file.length() > 100000L
    }

    /**
     * Returns true only when the primary, fbneo and (if requested) ROM-folder copies are in place;
     * public mirroring never changes the result. Example: with targetRomFile /x/roms/game.zip and
     * an existing /x/roms, the BIOS also lands at /x/roms/neogeo.zip.
     */
    @Synchronized
    fun ensureBiosFiles(context: Context, targetRomFile: File? = null): Boolean {
        try {
            val systemDir = File(context.filesDir, "system")
            if (!systemDir.exists()) systemDir.mkdirs()
            
            val fbneoSubDir = File(systemDir, "fbneo")
            if (!fbneoSubDir.exists()) fbneoSubDir.mkdirs()
            
            // Primary target system file
            val targetFile = File(systemDir, BIOS_FILENAME)
            
            // Provision from bundled assets or network if missing
            if (!isValidBios(targetFile)) {
                // Assets are tried before the network; the download's return value is ignored
                // because the validity check below decides.
                if (!extractFromAssets(context, targetFile)) {
                    Log.w(TAG, "Primary BIOS not found in assets, attempting synchronous network fallback")
                    downloadBiosSynchronous(targetFile)
                }
            }
            
            if (!isValidBios(targetFile)) {
                Log.e(TAG, "Failed to provision primary Neo Geo BIOS ($BIOS_FILENAME)")
                return false
            }
            
            // Copy to fbneo sub-directory
            val fbneoTargetFile = File(fbneoSubDir, BIOS_FILENAME)
            // A copy is refreshed when missing, too small, or different in length from the
            // primary, which is the only staleness test.
            if (!isValidBios(fbneoTargetFile) || fbneoTargetFile.length() != targetFile.length()) {
                if (!copyFile(targetFile, fbneoTargetFile)) return false
            }
            
            // Also collocate in the same directory as the target ROM if given
            targetRomFile?.parentFile?.let { romDir ->
                if (romDir.exists()) {
                    val romDirFile = File(romDir, BIOS_FILENAME)
                    if (!isValidBios(romDirFile) || romDirFile.length() != targetFile.length()) {
                        if (!copyFile(targetFile, romDirFile)) return false
                        Log.i(TAG, "Copied $BIOS_FILENAME to ROM directory: ${romDirFile.absolutePath}")
                    }
                }
            }
            
            // Optional external mirror (public storage Downloads/Evneza)
            try {
                // Only directories that already exist are used, and a valid copy already there is
                // left as is even if its length differs.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val evnezaDir = File(downloadsDir, "Evneza")
                val publicCandidates = listOf(
                    File(evnezaDir, "arcade"),
                    File(evnezaDir, "neogeo"),
                    File(evnezaDir, "system"),
                    evnezaDir
                )
                for (dir in publicCandidates) {
                    if (dir.exists() && dir.isDirectory) {
                        val publicBios = File(dir, BIOS_FILENAME)
                        if (!isValidBios(publicBios)) {
                            copyFile(targetFile, publicBios)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not mirror BIOS to public storage: ${e.message}")
            }
            
            Log.i(TAG, "Arcade & Neo Geo BIOS verified successfully in system and ROM directories")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring Arcade BIOS: ${e.message}", e)
            return false
        }
    }

    /**
     * No ROM file is passed, so only the system, fbneo and public copies are handled.
     */
    suspend fun prewarmBiosAsync(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            ensureBiosFiles(context)
        }
    }
}
