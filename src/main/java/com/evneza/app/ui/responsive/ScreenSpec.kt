/*
 * Holds measured window dimensions and size classes and turns them into layout values: the width
 * class picks among dp or sp alternatives, while raw widthDp drives column counts and dialog
 * width.
 */
package com.evneza.app.ui.responsive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

data class ScreenSpec(
    val widthDp: Int,
    val heightDp: Int,
    val widthClass: WindowWidthClass,
    val heightClass: WindowHeightClass,
    val isLandscape: Boolean,
    val isUltraCompact: Boolean,
    val isStandardPhone: Boolean,
    val isTablet: Boolean,
    val isTallScreen: Boolean
) {
    /**
     * Unset tiers inherit the one below, so adaptiveDp(8.dp, 12.dp) yields 12.dp for EXPANDED.
     */
    fun adaptiveDp(compact: Dp, medium: Dp = compact, expanded: Dp = medium): Dp = when (widthClass) {
        WindowWidthClass.COMPACT -> compact
        WindowWidthClass.MEDIUM -> medium
        WindowWidthClass.EXPANDED -> expanded
    }

    fun adaptiveSp(compact: TextUnit, medium: TextUnit = compact, expanded: TextUnit = medium): TextUnit = when (widthClass) {
        WindowWidthClass.COMPACT -> compact
        WindowWidthClass.MEDIUM -> medium
        WindowWidthClass.EXPANDED -> expanded
    }

    /**
     * The quotient is truncated and then clamped: at 400dp, 400 / 160 = 2.5 gives 2, and a 200dp
     * width still gives 2.
     */
    fun gameGridColumns(minCardWidth: Dp = 160.dp): Int =
        (widthDp / minCardWidth.value).toInt().coerceIn(2, 6)

    /** Library columns for the width. */
    val libraryColumns: Int
        get() = when {
            widthDp < 600 -> 1
            else -> (widthDp / 340).coerceIn(2, 4)
        }

    val dialogMaxWidth: Dp
        get() = when {
            widthDp < 360 -> (widthDp * 0.94f).dp
            // At 500dp, 450 is capped to 420dp.
            widthDp < 600 -> (widthDp * 0.9f).coerceAtMost(420f).dp
            else -> 460.dp
        }
}
