/*
 * Holds the activity and download manager, and when invoked inside composition renders MainScreen
 * within ProvideScreenSpec with both passed through.
 */
package com.evneza.app

import androidx.compose.runtime.Composable
import com.evneza.app.downloader.GameDownloadManager
import com.evneza.app.ui.responsive.ProvideScreenSpec

internal class MainActivityContent(
    private val activity: MainActivity,
    private val downloadManager: GameDownloadManager,
) {
    /**
     * As an operator invoke, an instance can be called like a composable function, as content().
     */
    @Composable
    operator fun invoke() {
        ProvideScreenSpec {
            MainScreen(
                activity = activity,
                downloadManager = downloadManager,
            )
        }
    }
}
