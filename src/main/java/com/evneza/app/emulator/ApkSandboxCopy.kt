package com.evneza.app.emulator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The size check alone decides whether to recopy, so a different APK of equal length is kept.
 */
internal suspend fun ApkRunnerActivity.copyApkToSandbox(internalApk: File, originalApk: File) {
    withContext(Dispatchers.IO) {
        // Copy APK to sandbox unless a copy of the same size is already there
        if (!internalApk.exists() || internalApk.length() != originalApk.length()) {
            logDebug("Copying APK to internal sandbox: ${internalApk.absolutePath} (${originalApk.length()} bytes)")
            // The earlier copy was made read-only below, so it is made writable again before
            // deletion.
            if (internalApk.exists()) {
                internalApk.setWritable(true, false)
                internalApk.delete()
            }
            
            originalApk.inputStream().buffered(65536).use { input ->
                internalApk.outputStream().buffered(65536).use { output ->
                    input.copyTo(output, bufferSize = 8192)
                }
            }
        }
        // Make the sandbox copy readable by all but read-only
        internalApk.setReadable(true, false)
        // The result is only logged, and setup continues either way.
        val readOnlySuccess = internalApk.setReadOnly()
        logDebug("Sandbox APK read-only: $readOnlySuccess, canWrite=${internalApk.canWrite()}, size=${internalApk.length()}")
    }
}
