/*
 * Provisions the emulator's support files under the app's private files directory and checks that
 * they are usable. ensureAssets is the single entry point: it validates the existing tree, and
 * otherwise unpacks a bundled zip or, failing that, one downloaded from the first remote base URL
 * that answers. It then mirrors selected files into the assets/ subfolder, the system root and an
 * optional public Downloads folder before validating again. Each mirroring step decides whether to
 * copy by comparing file lengths only. Most failures are logged and turned into a false result
 * rather than thrown, and prewarmAssetsAsync runs the same work on the IO dispatcher.
 */
package com.evneza.app.emulator

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PspAssetManager {
    private const val TAG = "PspAssetManager"
    /**
     * Used both as one of the bundled asset names to look for and as the filename appended to each
     * remote base URL.
     */
    const val ASSET_ZIP_NAME = "PPSSPP.zip"

    const val PRIMARY_ATLAS_FILE = "ppge_atlas.zim"

    /**
     * Each entry must exist, and a regular file must also be non-empty; a directory passes on
     * existence alone.
     */
    private val REQUIRED_VERIFY_FILES = listOf(
        PRIMARY_ATLAS_FILE,
        "compat.ini",
        "flash0/font/ltn0.pgf",
    )

    // Minimum expected size for ppge_atlas.zim
    private const val EXPECTED_ATLAS_MIN_SIZE = 500_000L

    /**
     * Tried in list order by downloadSynchronous; the filename is appended directly, so each base
     * must end with a slash.
     */
    private val REMOTE_BASE_URLS = listOf(
        "https://assets.example/api/bios/",
        "https://assets.example/bios/",
        "https://archive.org/download/example-bios/"
    )

    /**
     * Runs [ensureAssets] on the IO dispatcher and returns its result.
     */
    suspend fun prewarmAssetsAsync(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            ensureAssets(context)
        }

    /**
     * Locks on the object, so concurrent calls run one after another and a later caller usually
     * finds the tree valid and returns early.
     */
    @Synchronized
    fun ensureAssets(context: Context, dir: File? = null): Boolean {
        return try {
            val systemDir = File(context.filesDir, "system")
            if (!systemDir.exists()) systemDir.mkdirs()

            // PPSSPP directory holding the extracted assets
            val ppsspp = File(systemDir, "PPSSPP")
            if (!ppsspp.exists()) ppsspp.mkdirs()

            val assetsDir = File(ppsspp, "assets")
            if (!assetsDir.exists()) assetsDir.mkdirs()

            // On a first run this fails even if the root atlas is present, because the copy inside
            // assets/ only appears after mirroring.
            if (areAssetsValid(ppsspp, assetsDir)) {
                Log.i(TAG, "PPSSPP assets already verified in ${ppsspp.absolutePath}")
                return true
            }

            Log.i(TAG, "Extracting PPSSPP assets to ${ppsspp.absolutePath}...")
            var extracted = extractZipFromAssets(context, ppsspp)

            if (!extracted) {
                Log.w(TAG, "PPSSPP.zip not found in assets, attempting synchronous network fallback")
                // The download lives in the cache dir and is deleted after extraction, whether or
                // not extraction succeeded.
                val tmpZip = File(context.cacheDir, "ppsspp_download.zip")
                if (downloadSynchronous(ASSET_ZIP_NAME, tmpZip)) {
                    extracted = extractZipFromFile(tmpZip, ppsspp)
                    tmpZip.delete()
                }
            }

            // Mirroring has to run before the final check, since areAssetsValid also requires the
            // atlas inside assets/, which only mirrorAssetsForPpsspp puts there.
            if (extracted) {
                // Mirror root assets for compatibility (atlas, ini files)
                mirrorAssetsForPpsspp(ppsspp, assetsDir, systemDir)
                mirrorToPublicStorage(ppsspp)

                // Extraction alone is not success: a zip holding only compat.ini unpacks one file,
                // so extracted is true, but it fails here for lack of the atlas.
                val finalValid = areAssetsValid(ppsspp, assetsDir)
                if (finalValid) {
                    Log.i(TAG, "PPSSPP assets provisioned and verified successfully")
                } else {
                    Log.w(TAG, "PPSSPP assets extracted but verification reported missing key files")
                }
                return finalValid
            } else {
                Log.e(TAG, "Failed to provision PPSSPP assets!")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring PPSSPP assets: ${e.message}", e)
            false
        }
    }

    /**
     * True only when the root atlas is at least EXPECTED_ATLAS_MIN_SIZE bytes, every required name
     * passes, and the assets/ copy of the atlas meets the same floor; a 400_000-byte atlas fails
     * at the first check.
     */
    private fun areAssetsValid(dir: File, assetsDir: File): Boolean {
        val atlas = File(dir, PRIMARY_ATLAS_FILE)
        if (!atlas.exists() || atlas.length() < EXPECTED_ATLAS_MIN_SIZE) return false
        for (name in REQUIRED_VERIFY_FILES) {
            val f = File(dir, name)
            if (!f.exists() || (f.isFile && f.length() == 0L)) return false
        }
        // Also check assets/ directory atlas
        val assetAtlas = File(assetsDir, PRIMARY_ATLAS_FILE)
        return assetAtlas.exists() && assetAtlas.length() >= EXPECTED_ATLAS_MIN_SIZE
    }

    private fun extractZipFromAssets(context: Context, destDir: File): Boolean {
        val possibleNames = listOf(
            "bios/$ASSET_ZIP_NAME",
            ASSET_ZIP_NAME,
            "system/PPSSPP.zip",
            "bios/ppsspp.zip",
            "ppsspp.zip"
        )
        // assets.open throws for an absent name, which is caught so the next name is tried; the
        // first name that opens decides the result even if unpacking fails, because the return
        // happens inside use.
        for (name in possibleNames) {
            try {
                context.assets.open(name).use { stream ->
                    Log.i(TAG, "Found asset at $name, unpacking...")
                    return unpackZipStream(stream, destDir)
                }
            } catch (_: Exception) { }
        }
        return false
    }

    private fun extractZipFromFile(zipFile: File, destDir: File): Boolean {
        return try {
            FileInputStream(zipFile).use { stream ->
                unpackZipStream(stream, destDir)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract from downloaded zip: ${e.message}", e)
            false
        }
    }

    /**
     * count includes only regular files written, not directory entries.
     */
    private fun unpackZipStream(stream: InputStream, destDir: File): Boolean {
        var count = 0
        return try {
            ZipInputStream(BufferedInputStream(stream)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val rawName = entry.name.replace('\\', '/')
                    val name = when {
                        // A leading folder is stripped case-insensitively after backslashes become
                        // slashes, e.g. "ppsspp\flash0\font\ltn0.pgf" becomes
                        // "flash0/font/ltn0.pgf".
                        rawName.startsWith("PPSSPP/", ignoreCase = true) -> rawName.substring(7)
                        // An entry named just "PPSSPP" or "PPSSPP/" ends up as an empty name and
                        // is skipped by the check below.
                        rawName.startsWith("PPSSPP", ignoreCase = true) -> rawName.substring(6).trimStart('/')
                        else -> rawName
                    }
                    if (name.isNotEmpty()) {
                        val target = File(destDir, name)
                        // Entries that would resolve outside destDir are skipped
                        val inside = target.canonicalPath.startsWith(destDir.canonicalPath + File.separator)
                        // The appended separator keeps a sibling such as ".../PPSSPP-old" from
                        // matching the destDir prefix; an entry like "../x.txt" canonicalizes
                        // above destDir and lands here.
                        if (!inside) {
                            Log.w(TAG, "Skipping zip entry outside target directory: $name")
                        } else if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            target.parentFile?.mkdirs()
                            // ZipInputStream signals end of stream at the end of the current
                            // entry, so copyTo writes only this entry's bytes.
                            FileOutputStream(target).use { out -> zip.copyTo(out, 8192) }
                            count++
                        }
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
            Log.i(TAG, "Successfully unpacked $count files into ${destDir.absolutePath}")
            // An archive with no regular files yields false, which makes ensureAssets fall back to
            // the download.
            count > 0
        } catch (e: Exception) {
            Log.e(TAG, "Exception unpacking zip stream: ${e.message}", e)
            false
        }
    }

    private fun mirrorAssetsForPpsspp(ppsspp: File, assetsDir: File, systemDir: File) {
        try {
            val subFiles = listOf(
                "ppge_atlas.zim", "ppge_atlas.meta",
                "asciifont_atlas.zim", "asciifont_atlas.meta",
                "font_atlas.zim", "font_atlas.meta",
                "compat.ini", "compatvr.ini",
                "adhoc-servers.json",
                "gamecontrollerdb.txt"
            )
            for (name in subFiles) {
                val src = File(ppsspp, name)
                if (!src.exists()) continue
                val dst = File(assetsDir, name)
                // Only length is compared, so a changed file of the same size is not refreshed.
                if (!dst.exists() || dst.length() != src.length()) {
                    copyFile(src, dst)
                }
                // Also copy ppge_atlas.zim to system/ root
                if (name == PRIMARY_ATLAS_FILE) {
                    // The primary atlas is also placed directly in system/, next to the emulator's
                    // folder.
                    val systemDst = File(systemDir, name)
                    if (!systemDst.exists() || systemDst.length() != src.length()) {
                        copyFile(src, systemDst)
                    }
                }
            }
            // Copy directories: flash0, shaders, lang, etc
            val dirs = listOf("flash0", "shaders", "lang", "debugger", "themes", "ui_images")
            for (dirName in dirs) {
                val srcDir = File(ppsspp, dirName)
                if (srcDir.exists() && srcDir.isDirectory) {
                    copyDirectory(srcDir, File(assetsDir, dirName))
                }
            }
        } catch (e: Exception) {
            // An exception here stops the remaining entries, but copyFile swallows its own errors,
            // so most per-file failures never reach this handler.
            Log.e(TAG, "Error mirroring PPSSPP sub-assets: ${e.message}", e)
        }
    }

    private fun mirrorToPublicStorage(ppsspp: File) {
        try {
            val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val evnezaPsp = File(File(publicDownloads, "Evneza"), "psp")
            // The folder is never created here; the atlas is copied only when it already exists.
            if (evnezaPsp.exists() && evnezaPsp.isDirectory) {
                val src = File(ppsspp, PRIMARY_ATLAS_FILE)
                if (src.exists()) {
                    val dst = File(evnezaPsp, PRIMARY_ATLAS_FILE)
                    if (!dst.exists() || dst.length() != src.length()) {
                        copyFile(src, dst)
                    }
                }
            }
        } catch (_: Exception) { }
    }

    private fun copyDirectory(src: File, target: File) {
        if (!src.exists()) return
        if (src.isDirectory) {
            if (!target.exists()) target.mkdirs()
            // listFiles returns null for an unreadable directory, in which case nothing under it
            // is copied.
            src.listFiles()?.forEach { child ->
                copyDirectory(child, File(target, child.name))
            }
        } else {
            if (!target.exists() || target.length() != src.length()) copyFile(src, target)
        }
    }

    /**
     * Overwrites the target in full; errors are logged and not rethrown, so callers learn of a
     * failed copy only through the later validation.
     */
    private fun copyFile(source: File, target: File) {
        try {
            target.parentFile?.mkdirs()
            FileInputStream(source).use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output, 8192)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed copying ${source.name} to ${target.absolutePath}: ${e.message}", e)
        }
    }

    // --- Synchronous network fallback ---

    private fun downloadSynchronous(filename: String, target: File): Boolean {
        // Blocks the calling thread on network I/O; the connect waits up to 10 s and each read up
        // to 20 s for every base URL attempted.
        for (baseUrl in REMOTE_BASE_URLS) {
            val spec = baseUrl + filename
            var connection: HttpURLConnection? = null
            try {
                Log.i(TAG, "Attempting to download PPSSPP file from: $spec")
                connection = URL(spec).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "Evneza-Client/1.0")

                if (connection.responseCode in 200..299) {
                    // The body is written to "<target>.net_tmp" in the target's own directory, so
                    // the rename below stays within one directory.
                    val tmpFile = File(target.parentFile, "${target.name}.net_tmp")
                    connection.inputStream.use { input ->
                        FileOutputStream(tmpFile).use { output ->
                            input.copyTo(output, 8192)
                        }
                    }
                    // Bodies of 100_000 bytes or fewer are discarded and the next base URL is
                    // tried.
                    if (tmpFile.length() > 100_000) {
                        if (target.exists()) target.delete()
                        tmpFile.renameTo(target)
                        Log.i(TAG, "Successfully downloaded $filename: ${target.length()} bytes")
                        return true
                    }
                    tmpFile.delete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed downloading $filename from $spec: ${e.message}", e)
            } finally {
                // Runs for every attempt, including failed and short downloads, before moving to
                // the next URL.
                connection?.disconnect()
            }
        }
        return false
    }
}
