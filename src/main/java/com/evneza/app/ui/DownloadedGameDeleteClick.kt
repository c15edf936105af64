/*
 * Invoking it hands the captured game to the delete callback.
 */
package com.evneza.app.ui

internal class DownloadedGameDeleteClick(
    private val onDeleteClick: (DownloadedGame) -> Unit,
    private val game: DownloadedGame
) : () -> Unit {
    override fun invoke() = onDeleteClick(game)
}
