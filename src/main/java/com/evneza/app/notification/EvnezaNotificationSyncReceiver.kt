/*
 * Receives a broadcast and runs the notification sync on an IO coroutine instead of the main
 * thread.
 */
package com.evneza.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EvnezaNotificationSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive after onReceive returns, until the PendingResult
        // passed on below is finished.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            syncNotifications(context, pendingResult)
        }
    }
}
