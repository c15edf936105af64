package com.evneza.app.achievements

private fun RefreshAllAchievements21() {
    // Set before a catalog refresh. RefreshAllAchievements22 is what sets it back to false.
    AchievementManager.isLoadingCatalogState.value = true
}
