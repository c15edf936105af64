/*
 * Unpacks each zip entry of an APK whose name begins with a prefix into html5Dir, keeping the part
 * of the name after the prefix, and then writes currentMarker to markerFile. The work runs on the
 * IO dispatcher. The marker is written only after the loop finishes, so an exception from opening
 * or copying propagates and leaves no marker behind.
 */
package com.evneza.app.emulator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.zip.ZipFile

internal suspend fun extractHtml5Assets(
    apkFile: File,
    markerFile: File,
    currentMarker: String,
    prefix: String,
    html5Dir: File
) {
    withContext(Dispatchers.IO) {
        ZipFile(apkFile).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val name = entry.name
                // Matching ignores case, so prefix "assets/www/" matches "Assets/WWW/index.html"
                // and gives relativePath "index.html", because both prefixes have the same length.
                if (name.startsWith(prefix, ignoreCase = true)) {
                    val relativePath = name.substring(prefix.length)
                    if (relativePath.isNotEmpty()) {
                        val destFile = File(html5Dir, relativePath)
                        // Skip entries whose path would leave html5Dir
                        if (!destFile.canonicalPath.startsWith(html5Dir.canonicalPath + File.separator)) continue
                        if (entry.isDirectory) {
                            destFile.mkdirs()
                        } else {
                            destFile.parentFile?.mkdirs()
                            zip.getInputStream(entry).use { input ->
                                destFile.outputStream().use { output ->
                                    input.copyTo(output, bufferSize = 8192)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Write marker
        try { markerFile.writeText(currentMarker) } catch (_: Throwable) {}
    }
}
