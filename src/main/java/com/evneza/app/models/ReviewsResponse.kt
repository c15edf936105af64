/*
 * Holds reviews, their average rating and count; absent values become empty or zero.
 */
package com.evneza.app.models

data class ReviewsResponse(
    val reviews: List<Review> = emptyList(),
    val averageRating: Double = 0.0,
    val ratingCount: Int = 0
)
