package com.evneza.app.models

// ─── Stats ───────────────────────────────────────────────────────────────────

data class ConsoleStats(
    val gba: Int = 0,
    val snes: Int = 0,
    val nes: Int = 0,
    val jar: Int = 0,
    val ps2: Int = 0
)
