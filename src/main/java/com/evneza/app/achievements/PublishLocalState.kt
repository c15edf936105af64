/*
 * Replaces the unlocked id set and the catalog list with the given values. It then sets XP and
 * unlocked count exactly as passed, without recomputing them from the list, and clears the catalog
 * loading flag.
 */
package com.evneza.app.achievements

private fun publishLocalState(
    savedUnlocked: Set<String>,
    mappedList: List<AchievementItem>,
    totalXp: Int,
    unlockedCount: Int
) {
    AchievementManager.unlockedAchievementIds.clear()
    AchievementManager.unlockedAchievementIds.addAll(savedUnlocked)
    AchievementManager.allCatalogAchievementsState.clear()
    AchievementManager.allCatalogAchievementsState.addAll(mappedList)
    AchievementManager.totalXpEarnedState.value = totalXp
    AchievementManager.unlockedCountState.value = unlockedCount
    AchievementManager.isLoadingCatalogState.value = false
}
