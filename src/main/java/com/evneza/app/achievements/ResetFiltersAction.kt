/*
 * Restores all three filter states in order: the status filter to 0, the selected console to
 * "ALL", and the search query to the empty string.
 */
package com.evneza.app.achievements

import k0.i1_2
import k0.k1_2

internal class ResetFiltersAction(
    private val statusFilterState: i1_2,
    private val selectedConsoleState: k1_2,
    private val searchQueryState: k1_2
) : () -> Unit {
    override fun invoke() {
        `AchievementsScreen$lambda$2`(statusFilterState, 0)
        `AchievementsScreen$lambda$5`(selectedConsoleState, "ALL")
        `AchievementsScreen$lambda$8`(searchQueryState, "")
    }
}
