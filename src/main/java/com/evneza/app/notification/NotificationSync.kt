package com.evneza.app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.evneza.app.R
import com.evneza.app.models.AppNotificationDto
import com.evneza.app.network.RetrofitClient
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Fetches the server's announcements and posts each one as a notification, once: the ids already
 * shown are kept in SharedPreferences.
 */
object NotificationSync {
    private const val TAG = "NotificationSync"
    private const val PREFS_NAME = "evneza_notification_prefs"
    private const val KEY_SHOWN_IDS = "shown_ids"
    private const val CHANNEL_ID = "evneza_announcements"
    const val WORK_NAME = "evneza_notification_sync"

    /** Enqueues the periodic sync; a sync already scheduled is kept. */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<EvnezaNotificationWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Throws when the fetch fails, so the worker can retry. Returns how many were posted. */
    suspend fun sync(context: Context): Int {
        val response = RetrofitClient.api.syncNotifications()
        if (!response.success) throw IOException("Notification sync was refused by the server")
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val shown = prefs.getStringSet(KEY_SHOWN_IDS, emptySet()).orEmpty().toMutableSet()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Announcements", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val fresh = response.notifications.filter { it._id.isNotBlank() && shown.add(it._id) }
        fresh.forEach { manager.notify(it._id.hashCode(), build(context, it)) }
        prefs.edit().putStringSet(KEY_SHOWN_IDS, shown).apply()
        return fresh.size
    }

    private fun build(context: Context, n: AppNotificationDto): Notification {
        // A tap opens the announcement's link when it has one, else the app.
        val intent = n.actionUrl?.takeIf { it.isNotBlank() }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent()
        val pending = PendingIntent.getActivity(context, n._id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(n.title)
            .setContentText(n.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.message))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
    }
}

/** The receiver's sync: its pending result is finished whether the sync works or not. */
suspend fun syncNotifications(context: Context, pendingResult: BroadcastReceiver.PendingResult) {
    try {
        NotificationSync.sync(context)
    } catch (e: Exception) {
        Log.w("NotificationSync", "Notification sync failed: ${e.message}")
    } finally {
        pendingResult.finish()
    }
}
