package com.evneza.app.models

/**
 * An absent username becomes "Evneza Player" and an absent rating becomes 5.
 */
data class Review(
    val _id: String = "",
    val gameId: String = "",
    val userId: String = "",
    val username: String = "Evneza Player",
    val userEmail: String = "",
    val rating: Int = 5,
    val comment: String = "",
    val createdAt: String = ""
)
