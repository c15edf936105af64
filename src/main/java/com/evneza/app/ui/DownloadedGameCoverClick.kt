package com.evneza.app.ui

import android.content.Context

/**
 * Same behaviour as DownloadedGameLaunchClick: launches the bound game with the captured context.
 */
internal class DownloadedGameCoverClick(
    private val context: Context,
    private val game: DownloadedGame
) : () -> Unit {
    override fun invoke() = launchGame(context, game)
}
