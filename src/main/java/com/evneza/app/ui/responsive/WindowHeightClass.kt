/*
 * Three height tiers, compact to expanded, carried by ScreenSpec.heightClass.
 */
package com.evneza.app.ui.responsive

enum class WindowHeightClass {
    COMPACT,
    MEDIUM,
    EXPANDED
}
