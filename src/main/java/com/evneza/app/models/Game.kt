/*
 * Describes one game entry; it is java.io.Serializable, and every property defaults to an empty or
 * zero value except createdAt, which defaults to null.
 */
package com.evneza.app.models

import java.io.Serializable

data class Game(
    val _id: String = "",
    val title: String = "",
    val description: String = "",
    val console: String = "",
    val coverImageUrl: String = "",
    val romFileName: String = "",
    val romFileUrl: String = "",
    val sizeBytes: Long = 0L,
    val releaseYear: Int = 0,
    val createdAt: String? = null,
    val rating: Double = 0.0,
    val ratingCount: Int = 0
) : Serializable
