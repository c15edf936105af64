/*
 * Holds one user report with the ticket's fields but no message thread, and createdAt may be null
 * here.
 */
package com.evneza.app.models

data class UserReportItem(
    val _id: String = "",
    val gameId: String = "",
    val gameTitle: String = "",
    val console: String = "",
    val userId: String = "",
    val userEmail: String = "",
    val reason: String = "",
    val description: String = "",
    val deviceInfo: String = "",
    val status: String = "pending",
    val adminReply: String? = null,
    val reply: String? = null,
    val createdAt: String? = null
) {
    fun getResolvedReply(): String? {
        // Returns the first non-blank of adminReply, then reply, or null when neither has text.
        return adminReply?.takeIf { it.isNotBlank() } ?: reply?.takeIf { it.isNotBlank() }
    }
}
