package com.evneza.app.emulator

import java.io.File

// ─── SLOT INFO ────────────────────────────────────────────────────────────────

data class SlotInfo(
    val slot: Int,
    val exists: Boolean,
    val file: File,
    val formattedTime: String,
    val sizeBytes: Long
)
