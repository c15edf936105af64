/*
 * Carries the reviewer's identity, a rating and a comment, with no defaults.
 */
package com.evneza.app.models

data class ReviewPayload(
    val userId: String,
    val username: String,
    val userEmail: String,
    val rating: Int,
    val comment: String
)
