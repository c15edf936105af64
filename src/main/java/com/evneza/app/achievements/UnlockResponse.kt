/*
 * Gson model for an unlock reply that carries a success flag, a newlyUnlocked flag and a totalXp
 * count.
 */
package com.evneza.app.achievements

import com.google.gson.annotations.SerializedName

data class UnlockResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("newlyUnlocked") val newlyUnlocked: Boolean = false,
    @SerializedName("totalXp") val totalXp: Int = 0
)
