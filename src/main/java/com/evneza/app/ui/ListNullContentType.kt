package com.evneza.app.ui

// Default content type of a list item: none.
internal object ListNullContentType : Function1<DownloadedGame, Any?> {
    /**
     * Returns null for every game, the same as GridNullContentType.
     */
    override fun invoke(game: DownloadedGame): Any? = null
}
