/*
 * Maps each game to the absolute path of its file.
 */
package com.evneza.app.ui

internal object GridItemFilePath : Function1<DownloadedGame, String> {
    override fun invoke(game: DownloadedGame): String = game.file.absolutePath
}
