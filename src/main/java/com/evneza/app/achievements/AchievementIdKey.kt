/*
 * Supplies each AchievementItem's achievementId string as its key value.
 */
package com.evneza.app.achievements

internal object AchievementIdKey : (AchievementItem) -> Any? {
    override fun invoke(item: AchievementItem): String = item.achievementId
}
