/*
 * Maps a list index to the key of the game at that index.
 */
package com.evneza.app.ui

internal class ListKey(
    private val key: (DownloadedGame) -> Any,
    private val items: List<DownloadedGame>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
