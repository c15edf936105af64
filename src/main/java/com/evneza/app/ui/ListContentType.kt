/*
 * Maps a list index to its game's content type; index must lie within items.
 */
package com.evneza.app.ui

internal class ListContentType(
    private val contentType: (DownloadedGame) -> Any?,
    private val items: List<DownloadedGame>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
