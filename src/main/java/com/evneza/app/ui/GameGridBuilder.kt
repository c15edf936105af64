/*
 * Grid content lambda that emits one item per game in the current list, keys each item through
 * GameIdAt and draws it with one shared GameGridItem.
 */
package com.evneza.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evneza.app.models.Game

internal class GameGridBuilder(val games: MutableState<List<Game>>, val context: Context, val lastCardClickTime: MutableLongState) : Function1<LazyGridScope, Unit> {
    override operator fun invoke(
        lazyVerticalGrid: LazyGridScope
    ) {
        // Built once per invocation and shared by every item, so all cards use the same
        // lastCardClickTime debounce state.
        val item = GameGridItem(games, context, lastCardClickTime)
        lazyVerticalGrid.items(
            count = games.value.size,
            key = GameIdAt(games),
            itemContent = { index -> item(this, index) }
        )
    }
}
