/*
 * Composable for one grid cell that reads the game at its index and works out the ROM file name.
 * It then passes that name and the console to GameDownloadTracker to get the card's downloaded,
 * downloading and progress values.
 */
package com.evneza.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evneza.app.downloader.GameDownloadTracker
import com.evneza.app.models.Game

internal class GameGridItem(val games: MutableState<List<Game>>, val context: Context, val lastCardClickTime: MutableLongState) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        val game = games.value[index]
        // A stored romFileName wins; otherwise the name is the URL's last path segment, so a URL
        // ending /roms/pack.zip gives pack.zip, and a URL with no path segment falls back to
        // game.zip.
        val fileName = if (game.romFileName.isNotEmpty()) {
            game.romFileName
        } else {
            Uri.parse(game.romFileUrl).lastPathSegment ?: "game.zip"
        }

        GameCard(
            game = game, isDownloaded = GameDownloadTracker.isDownloaded(game.console, fileName), isDownloading = GameDownloadTracker.isDownloading(game.console, fileName), progress = GameDownloadTracker.getProgress(game.console, fileName), onCardClick = LaunchGameDetail(context, lastCardClickTime, game)
        )
    }
}
