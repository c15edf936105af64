/*
 * Adapts a per-game span function to the index-based form a lazy grid takes, looking up
 * items[index] and passing the span scope through.
 */
package com.evneza.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridSpan(
    private val span: (LazyGridItemSpanScope, DownloadedGame) -> GridItemSpan,
    private val items: List<DownloadedGame>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
