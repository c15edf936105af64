package com.evneza.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.evneza.app.downloader.GameDownloadTracker
import com.evneza.app.models.Game

/**
 * Draws one grid cell. Index is looked up against the current games list each time it composes.
 */
internal class GameGridItem(val games: MutableState<List<Game>>, val context: Context, val lastCardClickTime: MutableLongState) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        p2: Composer,
        p3: Int
    ) {
        // Record whether the index changed unless the caller already supplied that bit
        var dirty = p3
        if (p3 and 0b1110000 == 0) {
            dirty = dirty or if (p2.changed(index)) 0b100000 else 0b10000
        }
        // Skip only if the index is known unchanged and skipping is allowed. Reading games.value
        // below still makes list changes recompose.
        if (dirty and 0b1011010001 != 0b10010000 || !p2.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1109475575,
                    p3,
                    -1,
                    "com.evneza.app.ui.GameListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GameListScreen.kt:610)"
                )
            }
            val game = games.value[index]
            // Prefer the stored file name. Otherwise use the URL's last path segment, so
            // ".../roms/mario.zip" gives "mario.zip". Use "game.zip" when there is none.
            val fileNameFromUrl = if (game.romFileName.isNotEmpty()) {
                game.romFileName
            } else {
                Uri.parse(game.romFileUrl).lastPathSegment ?: "game.zip"
            }

            // All three download lookups use the same console and file-name key.
            GameCard(
                game = game, isDownloaded = GameDownloadTracker.isDownloaded(game.console, fileNameFromUrl), isDownloading = GameDownloadTracker.isDownloading(game.console, fileNameFromUrl), progress = GameDownloadTracker.getProgress(game.console, fileNameFromUrl), onCardClick = LaunchGameDetail(context, lastCardClickTime, game)
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p2.skipToGroupEnd()
        }
    }
}
