/*
 * Describes one achievement as a Gson-mapped record that pairs display data with a memory trigger
 * (type, address, expected and previous values, mask) and mutable unlock state.
 */
package com.evneza.app.achievements

import com.google.gson.annotations.SerializedName

/**
 * Generated equals, hashCode and copy cover every field, including the two var unlock fields, so
 * records differing only in unlock state compare unequal.
 */
data class AchievementItem(
    @SerializedName("achievementId") val achievementId: String,
    @SerializedName("gameId") val gameId: String,
    @SerializedName("gameTitle") val gameTitle: String = "",
    @SerializedName("console") val console: String = "",
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("points") val points: Int = 10,
    @SerializedName("iconEmoji") val iconEmoji: String = "🏆",
    @SerializedName("triggerType") val triggerType: String = "exact",
    @SerializedName("triggerAddress") val triggerAddress: Int = 0,
    @SerializedName("triggerExpected") val triggerExpected: Int = 0,
    @SerializedName("triggerPrev") val triggerPrev: Int = 0,
    @SerializedName("triggerMask") val triggerMask: Int = 0xFF,
    @SerializedName("isUnlocked") var isUnlocked: Boolean = false,
    @SerializedName("unlockedAt") var unlockedAt: Long? = null
)
