package com.evneza.app.achievements

/** No-op per-item callback used by the memory evaluation tick. */
val tickMemoryEvaluation: (AchievementItem) -> Unit = {}
