/*
 * Runs scanDownloadedGames from a coroutine scope and returns its game list.
 */
package com.evneza.app.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.scanDownloadedGamesInScope(): List<DownloadedGame> =
    scanDownloadedGames()
