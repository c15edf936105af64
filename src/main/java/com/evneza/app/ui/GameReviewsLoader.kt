/*
 * Fetches reviews through the shared Retrofit API for whichever game the state holds when load is
 * called, and returns the response unchanged.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

import com.evneza.app.models.Game
import com.evneza.app.models.ReviewsResponse
import com.evneza.app.network.RetrofitClient

/**
 * Loads the reviews of the current game.
 */
class GameReviewsLoader(
    private val gameState: MutableState<Game>
) {
    suspend fun load(): ReviewsResponse {
        return RetrofitClient.api.getGameReviews(gameState.value._id)
    }
}
