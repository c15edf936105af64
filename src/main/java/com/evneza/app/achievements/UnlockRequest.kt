/*
 * Gson request body naming the user, game and achievement for an unlock call.
 */
package com.evneza.app.achievements

import com.google.gson.annotations.SerializedName

data class UnlockRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("gameId") val gameId: String,
    @SerializedName("achievementId") val achievementId: String
)
