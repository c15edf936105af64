/*
 * A three-argument lambda that passes the text "RESET FILTERS" to d6_2.b. With it go the theme's
 * selectedColor, w0_2.x0(11) and the console font. The f1_2 scope argument is never read.
 */
package com.evneza.app.achievements

import androidx.compose.material3.d6_2

import e0.w0_2

import k0.j_2
import k0.z_2

import kotlin.jvm.internal.Lambda

import p6.AppColors
import p6.AppFonts

import x.f1_2

internal class ResetButtonLabel(
    private val currentTheme: AppColors
) : Lambda<Unit>(3),
    Function3<f1_2, j_2?, Int, Unit> {
    override fun invoke(scope: f1_2, composer: j_2?, changed: Int) {
        // This test uses a different mask from the two-argument labels: changed and 0x51 must
        // equal 16 before H() is checked. For example, 16 qualifies but 17 does not.
        if ((changed and 0x51) == 16 && (composer as z_2).H()) {
            composer.c0()
        } else {
            d6_2.b(
                "RESET FILTERS",
                null,
                currentTheme.selectedColor,
                w0_2.x0(11),
                null,
                null,
                AppFonts.console,
                0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                1575942,
                0,
                130994
            )
        }
    }
}
