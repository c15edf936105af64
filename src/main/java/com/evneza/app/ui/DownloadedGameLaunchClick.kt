/*
 * Invoking it launches the captured game through launchGame with the captured context.
 */
package com.evneza.app.ui

import android.content.Context

internal class DownloadedGameLaunchClick(
    private val context: Context,
    private val game: DownloadedGame
) : () -> Unit {
    override fun invoke() = launchGame(context, game)
}
