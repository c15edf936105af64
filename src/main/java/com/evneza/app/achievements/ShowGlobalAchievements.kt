/*
 * Replaces the shared catalog list and recomputes XP and unlocked count from it, leaving the
 * unlocked id set unchanged.
 */
package com.evneza.app.achievements

private fun showGlobalAchievements(updatedList: List<AchievementItem>) {
    AchievementManager.allCatalogAchievementsState.clear()
    AchievementManager.allCatalogAchievementsState.addAll(updatedList)
    // Items worth 10, 20 and 30 with only the last two unlocked give 50 XP and a count of 2.
    AchievementManager.totalXpEarnedState.value = updatedList.filter { it.isUnlocked }.sumOf { it.points }
    AchievementManager.unlockedCountState.value = updatedList.count { it.isUnlocked }
}
