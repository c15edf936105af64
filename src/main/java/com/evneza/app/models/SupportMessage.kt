/*
 * Holds one support message with the payload's fields plus createdAt; every field has a default.
 */
package com.evneza.app.models

data class SupportMessage(
    val sender: String = "user",
    val senderName: String = "",
    val text: String = "",
    val createdAt: String = "",
    val attachmentUrl: String? = null,
    val attachmentType: String = "none",
    val attachmentName: String? = null,
    val attachmentSize: Long = 0,
)
