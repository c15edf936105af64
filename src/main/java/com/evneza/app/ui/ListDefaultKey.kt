package com.evneza.app.ui

// Default content type of a list item: none.
internal object ListDefaultKey : Function1<DownloadedGame, Any?> {
    /**
     * Returns null for every game, the same as GridDefaultKey.
     */
    override fun invoke(game: DownloadedGame): Any? = null
}
