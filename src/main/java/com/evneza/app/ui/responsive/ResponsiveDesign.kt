package com.evneza.app.ui.responsive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

// ─── CompositionLocal access ───────────────────────────────────────────────────

val LocalScreenSpec = compositionLocalOf<ScreenSpec> {
    // Default used when no provider is present
    ScreenSpec(
        widthDp     = 360,
        heightDp    = 640,
        widthClass  = WindowWidthClass.COMPACT,
        heightClass = WindowHeightClass.MEDIUM,
        isLandscape = false,
        isUltraCompact     = false,
        isStandardPhone    = true,
        isTablet     = false,
        isTallScreen = false
    )
}

// ─── Generator composable ─────────────────────────────────────────────────────

/**
 * Reads the device configuration and returns a [ScreenSpec]
 * with breakpoints worked out in the style of Material 3 Window Size Classes.
 *
 * Needs no Activity or special Context: it uses [LocalConfiguration].
 *
 * Breakpoints (dp):
 *   WindowWidthClass COMPACT  < 600   | MEDIUM  600–840 | EXPANDED ≥ 840
 *   WindowHeightClass COMPACT < 480   | MEDIUM  480–900 | EXPANDED ≥ 900
 */
@Composable
fun rememberScreenSpec(): ScreenSpec {
    val config = LocalConfiguration.current

    val widthDp  = config.screenWidthDp
    val heightDp = config.screenHeightDp
    // A square screen counts as portrait.
    val isLandscape = widthDp > heightDp

    // Keyed on the dimensions, so the spec is rebuilt only when the screen size changes.
    return remember(widthDp, heightDp, isLandscape) {
        // Lower bounds are inclusive: 600 dp is MEDIUM and 840 dp is EXPANDED.
        val widthClass = when {
            widthDp < 600  -> WindowWidthClass.COMPACT
            widthDp < 840  -> WindowWidthClass.MEDIUM
            else           -> WindowWidthClass.EXPANDED
        }
        val heightClass = when {
            heightDp < 480 -> WindowHeightClass.COMPACT
            heightDp < 900 -> WindowHeightClass.MEDIUM
            else           -> WindowHeightClass.EXPANDED
        }
        // Long side over short side, so the ratio is at least 1 in either orientation; a zero
        // dimension falls back to 16:9. Example: 360x800 dp gives 2.22, which counts as wide.
        val aspectRatio = if (heightDp > 0 && widthDp > 0)
            maxOf(widthDp, heightDp).toFloat() / minOf(widthDp, heightDp).toFloat()
        else 16f / 9f

        // The small, medium and large flags use width only, split at 360 and 600, so exactly one
        // is true.
        ScreenSpec(
            widthDp      = widthDp,
            heightDp     = heightDp,
            widthClass   = widthClass,
            heightClass  = heightClass,
            isLandscape  = isLandscape,
            isUltraCompact      = widthDp < 360,
            isStandardPhone     = widthDp in 360..599,
            isTablet      = widthDp >= 600,
            isTallScreen = aspectRatio >= 2.05f
        )
    }
}

/**
 * Provides the [ScreenSpec] to the whole composable tree.
 */
@Composable
fun ProvideScreenSpec(content: @Composable () -> Unit) {
    val spec = rememberScreenSpec()
    CompositionLocalProvider(LocalScreenSpec provides spec) {
        content()
    }
}
