/*
 * Maps each game to the absolute path of its file, as GridItemFilePath does.
 */
package com.evneza.app.ui

internal object ListItemFilePath : Function1<DownloadedGame, String> {
    override fun invoke(game: DownloadedGame): String = game.file.absolutePath
}
