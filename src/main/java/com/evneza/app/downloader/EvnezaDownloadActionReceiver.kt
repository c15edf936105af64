/*
 * Receives broadcast intents and forwards pause, resume or cancel to EvnezaDownloadEngine,
 * identifying the download by its console and file name extras. Intents with no action, console or
 * file name are dropped before anything runs. Any other action string is logged and then ignored.
 */
package com.evneza.app.downloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BroadcastReceiver for handling Pause, Resume, and Cancel download actions.
 */
class EvnezaDownloadActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        val console = intent.getStringExtra(EXTRA_CONSOLE) ?: return
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: return
        // Only resume uses the URL, so a missing URL becomes an empty string instead of dropping
        // the intent, and pause and cancel still work without it.
        val fileUrl = intent.getStringExtra(EXTRA_URL) ?: ""

        Log.d(TAG, "Received action: $action for $console/$fileName")

        when (action) {
            ACTION_PAUSE -> {
                EvnezaDownloadEngine.pauseDownload(console, fileName)
            }
            ACTION_RESUME -> {
                // Resume goes through the same engine call that starts a new download, and it
                // needs the context and URL that pause and cancel do not.
                EvnezaDownloadEngine.startOrResumeDownload(context, fileUrl, fileName, console)
            }
            ACTION_CANCEL -> {
                EvnezaDownloadEngine.cancelDownload(console, fileName)
            }
        }
    }

    companion object {
        private const val TAG = "EvnezaDownloadAction"
        
        /**
         * These action and extra strings must match the ones put on any intent aimed at this
         * receiver, or the intent falls through.
         */
        const val ACTION_PAUSE = "com.evneza.app.ACTION_DOWNLOAD_PAUSE"
        const val ACTION_RESUME = "com.evneza.app.ACTION_DOWNLOAD_RESUME"
        const val ACTION_CANCEL = "com.evneza.app.ACTION_DOWNLOAD_CANCEL"

        const val EXTRA_CONSOLE = "EXTRA_CONSOLE"
        const val EXTRA_FILE_NAME = "EXTRA_FILE_NAME"
        const val EXTRA_URL = "EXTRA_URL"
    }
}
