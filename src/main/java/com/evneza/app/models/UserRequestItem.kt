/*
 * Models one user game request, with helpers that pick the first non-blank title or reply from two
 * fields.
 */
package com.evneza.app.models

data class UserRequestItem(
    val _id: String = "",
    val title: String? = null,
    val gameTitle: String? = null,
    val console: String = "",
    val userId: String = "",
    val userEmail: String = "",
    val status: String = "pending",
    val notes: String = "",
    val adminReply: String? = null,
    val reply: String? = null,
    val screenshotUrl: String? = null,
    val createdAt: String? = null
) {
    /**
     * A blank title falls back to gameTitle, then to "Requested Game".
     */
    fun getDisplayTitle(): String {
        return when {
            !title.isNullOrBlank() -> title
            !gameTitle.isNullOrBlank() -> gameTitle
            else -> "Requested Game"
        }
    }
    
    /**
     * Null when both are blank; adminReply " " with reply "ok" gives "ok".
     */
    fun getResolvedReply(): String? {
        return when {
            !adminReply.isNullOrBlank() -> adminReply
            !reply.isNullOrBlank() -> reply
            else -> null
        }
    }
}
