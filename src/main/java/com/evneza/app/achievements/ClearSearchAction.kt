/*
 * A no-argument callback that sets the search query state to the empty string.
 */
package com.evneza.app.achievements

import k0.k1_2

internal class ClearSearchAction(
    private val searchQueryState: k1_2
) : () -> Unit {
    override fun invoke() {
        `AchievementsScreen$lambda$8`(searchQueryState, "")
    }
}
