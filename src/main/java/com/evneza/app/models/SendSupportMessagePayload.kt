/*
 * Describes an outgoing support message: only text is required, the sender defaults to "user" and
 * the attachment type to "none".
 */
package com.evneza.app.models

data class SendSupportMessagePayload(
    val text: String,
    val sender: String = "user",
    val senderName: String = "",
    val attachmentUrl: String? = null,
    val attachmentType: String = "none",
    val attachmentName: String? = null,
    val attachmentSize: Long = 0,
)
