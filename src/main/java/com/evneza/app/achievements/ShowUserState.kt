package com.evneza.app.achievements

/**
 * Unlike showGlobalAchievements, this also replaces the unlocked id set. Totals come from
 * finalList, not newUnlockedSet.
 */
private fun showUserState(
    newUnlockedSet: Set<String>,
    finalList: List<AchievementItem>
) {
    AchievementManager.unlockedAchievementIds.clear()
    AchievementManager.unlockedAchievementIds.addAll(newUnlockedSet)
    AchievementManager.allCatalogAchievementsState.clear()
    AchievementManager.allCatalogAchievementsState.addAll(finalList)
    AchievementManager.totalXpEarnedState.value = finalList.filter { it.isUnlocked }.sumOf { it.points }
    AchievementManager.unlockedCountState.value = finalList.count { it.isUnlocked }
}
