/*
 * Reply to an attachment upload: the attachment's URL, type (default "none"), name and size.
 */
package com.evneza.app.models

data class AttachmentUploadResponse(
    val success: Boolean = false,
    val attachmentUrl: String = "",
    val attachmentType: String = "none",
    val attachmentName: String = "",
    val attachmentSize: Long = 0
)
