package com.evneza.app.achievements

import com.google.gson.annotations.SerializedName

/**
 * Response DTO for a user's achievements.
 */
data class UserAchievementsResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("userId") val userId: String = "",
    @SerializedName("totalXp") val totalXp: Int = 0,
    @SerializedName("unlockedCount") val unlockedCount: Int = 0,
    @SerializedName("achievements") val achievements: List<AchievementItem> = emptyList()
)
