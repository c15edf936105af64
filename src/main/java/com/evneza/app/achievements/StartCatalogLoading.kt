package com.evneza.app.achievements

private fun startCatalogLoading() {
    // Set before a catalog refresh. publishLocalState is what sets it back to false.
    AchievementManager.isLoadingCatalogState.value = true
}
