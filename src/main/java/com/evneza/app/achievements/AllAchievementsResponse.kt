/*
 * Holds the success flag, count and achievement list that Gson reads from the JSON fields named in
 * the SerializedName annotations.
 */
package com.evneza.app.achievements

import com.google.gson.annotations.SerializedName

data class AllAchievementsResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("count")
    val count: Int = 0,

    @SerializedName("achievements")
    val achievements: List<AchievementItem> = emptyList()
)
