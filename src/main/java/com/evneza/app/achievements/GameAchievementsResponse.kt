/*
 * Gson model for a game's achievement list reply, whose JSON keys are fixed by the @SerializedName
 * strings.
 */
package com.evneza.app.achievements

import com.google.gson.annotations.SerializedName

data class GameAchievementsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("gameId") val gameId: String,
    @SerializedName("count") val count: Int = 0,
    @SerializedName("achievements") val achievements: List<AchievementItem> = emptyList()
)
