/*
 * Holds one support ticket and turns it into a chat thread for display. getAllMessages returns the
 * stored messages when there are any. Otherwise it builds up to two messages: the user's reason
 * and description, then whichever reply getResolvedReply picks. Both synthetic messages take the
 * ticket's createdAt.
 */
package com.evneza.app.models

data class SupportTicket(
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
    val messages: List<SupportMessage> = emptyList(),
    val createdAt: String = ""
) {
    fun getResolvedReply(): String? {
        // Blank counts as absent, so an adminReply of "  " falls through to reply; if both are
        // blank or null the result is null.
        return adminReply?.takeIf { it.isNotBlank() } ?: reply?.takeIf { it.isNotBlank() }
    }

    fun getAllMessages(): List<SupportMessage> {
        val allMsgs = mutableListOf<SupportMessage>()
        
        if (messages.isEmpty()) {
            // No message thread: build one from the ticket's own fields
            val initialContent = if (description.isNotBlank()) "[$reason]\n$description" else reason
            // When both reason and description are blank, the thread can hold only the admin
            // message or nothing at all.
            if (initialContent.isNotBlank()) {
                allMsgs.add(
                    SupportMessage(
                        "user",
                        userEmail.ifBlank { "You" },
                        initialContent,
                        createdAt
                    )
                )
            }
            val adminRep = getResolvedReply()
            if (adminRep != null) {
                allMsgs.add(
                    SupportMessage(
                        "admin",
                        "Evneza Official Support",
                        adminRep,
                        createdAt
                    )
                )
            }
        } else {
            // An existing thread is returned as it stands, so adminReply and reply are not added
            // to it.
            allMsgs.addAll(messages)
        }
        
        return allMsgs
    }
}
