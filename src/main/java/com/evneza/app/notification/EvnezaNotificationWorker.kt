/*
 * Runs the notification sync as a WorkManager coroutine job, logging each run and turning a thrown
 * exception into a bounded retry or a final failure.
 */
package com.evneza.app.notification

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

class EvnezaNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        return try {
            Log.d("EvnezaWorker", "WorkManager periodic notification sync triggered in background...")
            NotificationSync.sync(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.e("EvnezaWorker", "WorkManager sync failed: ${e.message}", e)
            // runAttemptCount starts at 0, so failed attempts 0, 1 and 2 are retried and a failure
            // at count 3 is final.
            if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }
}
