/*
 * Renders the grid cell at index as a card for that game; deleting from the card records the game
 * in gameToDelete.
 */
package com.evneza.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.GridItemContent(
    index: Int,
    items: List<DownloadedGame>,
    context: Context,
    gameToDelete: MutableState<DownloadedGame?>
) {
    val game = items[index]
    // Remembered per gameToDelete, so recompositions reuse the same setter.
    DownloadedGameCard(game, context, remember(gameToDelete) { { selected: DownloadedGame -> gameToDelete.value = selected } })
}
