/*
 * Tests that server announcements become system notifications exactly once each. The paths covered
 * are the boot broadcast, the periodic work NotificationSync.schedule enqueues, and a failing
 * fetch that must leave EvnezaNotificationWorker queued for another try. titles reads the title
 * extra of every notification in Robolectric's NotificationManager shadow; setUp starts TestServer
 * and a WorkManager for the context.
 */
package com.evneza.app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evneza.app.TestServer
import com.evneza.app.awaitUntil
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.startWorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val titles get() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }

    @Before
    fun setUp() {
        TestServer.start()
        startWorkManager(context)
    }

    @Test
    fun announcementsFromTheReceiverBecomeNotificationsOnceEach() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        awaitUntil { titles.size == 2 }
        assertEquals(listOf("New game: Blue Comet", "Weekend event"), titles.sorted())
        // A second sync after the boot run finds nothing new, returns 0 and posts nothing.
        assertEquals(0, runBlocking { NotificationSync.sync(context) })
        assertEquals(2, titles.size)
    }

    @Test
    fun theStartSchedulesOnePeriodicWorkerThatSyncs() {
        NotificationSync.schedule(context)
        // Scheduling twice must still leave one unique work entry.
        NotificationSync.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(NotificationSync.WORK_NAME).get()
        assertEquals(1, work.size)
        // The scheduled work syncs by itself, without a broadcast.
        awaitUntil { titles.size == 2 }
    }

    @Test
    fun aFailingFetchMakesTheWorkerRetry() {
        // Every fetch now fails, which should make the worker ask for a retry.
        EvnezaConfig.serverUrl = TestServer.deadUrl()
        val request = OneTimeWorkRequestBuilder<EvnezaNotificationWorker>().build()
        val manager = WorkManager.getInstance(context)
        manager.enqueue(request)
        // Back in the queue after its first run, to be run again.
        awaitUntil { manager.getWorkInfoById(request.id).get()!!.let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        // A failed fetch posts no notifications.
        assertEquals(0, titles.size)
    }
}
