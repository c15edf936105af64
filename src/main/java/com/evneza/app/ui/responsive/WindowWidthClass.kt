/*
 * Three width tiers that ScreenSpec's adaptiveDp and adaptiveSp branch on.
 */
package com.evneza.app.ui.responsive

enum class WindowWidthClass {
    COMPACT,
    MEDIUM,
    EXPANDED
}
