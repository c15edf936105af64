/*
 * Implementing () -> Unit lets an instance be passed directly as an onClick callback.
 */
package com.evneza.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.evneza.app.models.Game

/**
 * Starts the game or its download, unless a download is already running.
 */
class PlayOrDownloadClick(
    private val isDownloading: Boolean,
    private val context: Context,
    private val onPlayOrDownload: (Game, Boolean) -> Unit,
    private val isDownloaded: Boolean,
    private val gameState: MutableState<Game>
) : () -> Unit {
    override fun invoke() {
        // isDownloading and isDownloaded are fixed when the instance is built, so a change in
        // either needs a new instance.
        if (isDownloading) {
            Toast.makeText(context, "Download is already in progress...", Toast.LENGTH_SHORT)
                .show()
        } else {
            onPlayOrDownload(gameState.value, isDownloaded)
        }
    }
}
