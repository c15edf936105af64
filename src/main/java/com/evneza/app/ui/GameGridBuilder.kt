package com.evneza.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import com.evneza.app.models.Game

/**
 * One grid item per game, keyed by _id, so item state follows the game rather than its position in
 * the list.
 */
internal class GameGridBuilder(val games: MutableState<List<Game>>, val context: Context, val lastCardClickTime: MutableLongState) : Function1<LazyGridScope, Unit> {
    override operator fun invoke(
        lazyVerticalGrid: LazyGridScope
    ) {
        lazyVerticalGrid.items(
            count = games.value.size,
            key = GameIdAt(games),
            itemContent = composableLambdaInstance(
                -1109475575,
                true,
                GameGridItem(games, context, lastCardClickTime)
            )
        )
    }
}
