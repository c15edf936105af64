package com.evneza.app.emulator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Runs extractNativeLibs on the IO dispatcher, reading the sandboxed copy.
 */
internal suspend fun ApkRunnerActivity.extractNativeLibsStep(internalApk: File, libDir: File) {
    // Extract native libs from the sandboxed APK into libDir
    withContext(Dispatchers.IO) {
        extractNativeLibs(internalApk, libDir)
    }
}
