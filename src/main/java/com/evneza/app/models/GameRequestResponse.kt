/*
 * Holds the reply to a game request; every field is nullable and defaults to null.
 */
package com.evneza.app.models

data class GameRequestResponse(
    val _id: String? = null,
    val title: String? = null,
    val console: String? = null,
    val status: String? = null,
    val message: String? = null
)
