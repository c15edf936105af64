package com.evneza.app.emulator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Runs setupApkResources on the IO dispatcher, reading the sandboxed copy.
 */
internal suspend fun ApkRunnerActivity.setupApkResourcesStep(internalApk: File) {
    // Set up resources from the sandboxed APK
    withContext(Dispatchers.IO) {
        setupApkResources(internalApk)
    }
}
