package com.evneza.app.ui

// Default content type of a grid item: none.
internal object GridNullContentType : Function1<DownloadedGame, Any?> {
    /**
     * Returns null for every game, whatever the game holds.
     */
    override fun invoke(game: DownloadedGame): Any? = null
}
